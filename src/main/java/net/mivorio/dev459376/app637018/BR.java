package net.mivorio.dev459376.app637018;

/**
 * Ids of the variables of the data-bound layouts (list_title_01).
 */
public final class BR {

    public static final int footer = 18;
    public static final int model = 25;
    public static final int position = 38;
    public static final int textGravity = 47;
    public static final int selectedPosition = 48;
    public static final int tag = 50;
}
