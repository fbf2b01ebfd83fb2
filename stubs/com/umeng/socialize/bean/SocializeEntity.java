package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK's share entity (not served by any registry). */
public class SocializeEntity {
}
