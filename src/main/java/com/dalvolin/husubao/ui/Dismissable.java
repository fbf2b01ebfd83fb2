package com.dalvolin.husubao.ui;

/**
 * Lets a view report whether it may be dismissed right now.
 */
public interface Dismissable {

    /**
     * 能否被撤销、消失
     * @return true if it can dismiss
     */
    public boolean canDismiss();

}
