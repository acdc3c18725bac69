package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Resource ids the views read, handed on from the R that aapt makes.
 */
final class ResourceIds {
    static final class Styleable {
        /**
         * The attributes of AspectRatioImageView by index: 0 adjust flags, 1 height ratio,
         * 2 anchor view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
