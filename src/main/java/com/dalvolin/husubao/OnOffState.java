/*
 * Three-valued switch state: Unknown, or explicitly on or off.
 */
package com.dalvolin.husubao;

public enum OnOffState {
    Unknown, On, Off;
}
