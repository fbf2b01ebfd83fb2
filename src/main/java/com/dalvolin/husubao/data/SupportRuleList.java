/*
 * Holds app or game rules created by an ItemFactory and indexes them two ways: by exact package
 * name in a HashMap, and, for rules with a regex, in a separate list scanned in order. parseRules
 * replaces the whole set only if every non-empty line parses and at least five rules result;
 * otherwise the previous rules stay as they were. addRule appends single rules and skips package
 * names that are already present. findMatch tries the exact map first and falls back to the regex
 * list, while pickRandom draws distinct rules at random.
 */
package com.dalvolin.husubao.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SupportRuleList implements Iterable<SupportRuleList.DataItem> {

    public interface DataItem {
        String getPackageName();

        boolean parse(final String line);

        boolean hasPackageRegex();

        boolean matchesPackage(final String packageName);

        String getAppLabel();
    }

    // 支持加速规则列表
    private List<DataItem> rules;

    // 支持加速规则列表（Key为包名）
    private final HashMap<String, DataItem> rulesByName = new HashMap<>();

    // 支持加速规则列表（用正则表达判断是否包名匹配）
    private ArrayList<DataItem> regexRules;

    /**
     * Supplies a fresh DataItem for every line parsed, so each rule is its own object.
     */
    private final ItemFactory factory;

    public SupportRuleList(ItemFactory factory) {
        this.factory = factory;
    }

    public boolean isEmpty() {
        return rules == null || rules.isEmpty();
    }

    /**
     * 解析规则
     *
     * @param text 规则描述
     */
    public boolean parseRules(final String text) {
        List<DataItem> tempRules = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!TextUtils.isEmpty(line)) {
                DataItem rule = factory.createItem();
                // One bad line aborts the whole parse before any field is touched, so the current
                // rules remain in use.
                if (!rule.parse(line)) {
                    return false;
                }
                tempRules.add(rule);
            }
        }
        // Example: four valid lines return false and keep the old set, while five or more replace
        // it.
        if (tempRules.size() < 5) {
            return false;
        } else {
            rules = tempRules;
            rulesByName.clear();
            if (regexRules == null) {
                regexRules = new ArrayList<>(rules.size());
            } else {
                regexRules.clear();
            }
            for (DataItem rule : rules) {
                // If two lines share a package name, the later rule wins in the map, but both stay
                // in rules and are counted by size().
                rulesByName.put(rule.getPackageName(), rule);
                if (rule.hasPackageRegex()) {
                    regexRules.add(rule);
                }
            }
            // A null regexRules means no regex rules at all. findMatch and addRule both check for
            // null before using the list.
            if (regexRules.size() == 0) {
                regexRules = null;
            } else {
                regexRules.trimToSize();
            }
            return true;
        }
    }

    public void addRule(final DataItem rule) {
        // Duplicates are detected through the map, so a rule whose package name is already mapped
        // is dropped entirely, including its regex.
        if (!rulesByName.containsKey(rule.getPackageName())) {
            if (rules == null) {
                rules = new ArrayList<>();
            }
            rules.add(rule);
            rulesByName.put(rule.getPackageName(), rule);
            if (rule.hasPackageRegex()) {
                if (regexRules == null) {
                    regexRules = new ArrayList<>();
                }
                regexRules.add(rule);
            }
        }
    }

    /**
     * 获取规则条数
     *
     * @return 返回规则条数
     */
    public int size() {
        return rules == null ? 0 : rules.size();
    }

    /**
     * Returns the live map, so any change a caller makes to it alters findMatch results.
     */
    public HashMap<String, DataItem> getRuleMap() {
        return rulesByName;
    }

    public static class MatchResult {

        public final DataItem rule;

        public final boolean viaRegex;

        public MatchResult(final DataItem rule, final boolean viaRegex) {
            this.rule = rule;
            this.viaRegex = viaRegex;
        }
    }

    /**
     * 查找规则与包名的匹配结果
     *
     * @param pkg 包名
     * @return 返回匹配上的结果
     */
    public MatchResult findMatch(final String pkg) {
        // An exact name match always wins over a regex. Among regex rules, the first one in rule
        // order that matches is returned.
        DataItem rule = rulesByName.get(pkg);
        if (rule != null) {
            return new MatchResult(rule, false);
        } else if (regexRules != null) {
            for (DataItem item : regexRules) {
                if (item.matchesPackage(pkg)) {
                    return new MatchResult(item, true);
                }
            }
        }
        return null;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return rules == null ? new EmptyRuleIterator(this) : rules.iterator();
    }

    /**
     * 随机找出 "pickCount" 个规则项
     *
     * @param pickCount 要找到规则项的个数
     * @return 返回随机的结果，如果本列表为空，返回null
     */
    public List<DataItem> pickRandom(int pickCount) {
        if (isEmpty()) {
            return null;
        } else if (pickCount < size()) {
            List<DataItem> result = new ArrayList<>(pickCount);
            Random random = new Random();
            while (result.size() != pickCount) {
                DataItem rule = rules.get(random.nextInt(rules.size()));
                if (!result.contains(rule)) {
                    result.add(rule);
                }
            }
            return result;
        } else {
            // 规则条数不大于 pickCount，返回全部
            return new ArrayList<>(rules);
        }
    }

}
