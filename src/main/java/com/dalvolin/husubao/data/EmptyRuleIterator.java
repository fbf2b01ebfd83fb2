/*
 * Iterator that yields no rules, returned by SupportRuleList when it holds no rule list: hasNext
 * always answers false, next returns null instead of throwing, and remove does nothing.
 */
package com.dalvolin.husubao.data;

import java.util.Iterator;

class EmptyRuleIterator implements Iterator<SupportRuleList.DataItem> {

    final SupportRuleList list;

    EmptyRuleIterator(SupportRuleList list) {
        this.list = list;
    }

    @Override
    public SupportRuleList.DataItem next() {
        return nextRule();
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    public SupportRuleList.DataItem nextRule() {
        return null;
    }

    @Override
    public void remove() {
        // Not Support
    }
}
