/*
 * Declares one custom permission name as a constant in a nested permission class.
 */
package cn.fenrizo.tonganzufang;

public final class Manifest {
    public static final class permission {
        public static final String pay = "com.fenrizo.zufang.wixin.pay";
    }
}
