package com.example.ivbaranov.ma;

public final class R {

    public static final class attr {
        public static final int mli_initials = 2130968936;
        public static final int mli_initials_number = 2130968937;
        public static final int mli_letter = 2130968938;
        public static final int mli_letter_color = 2130968939;
        public static final int mli_letter_size = 2130968940;
        public static final int mli_letters_number = 2130968941;
        public static final int mli_round_rect_rx = 2130968942;
        public static final int mli_round_rect_ry = 2130968943;
        public static final int mli_shape_color = 2130968944;
        public static final int mli_shape_type = 2130968945;
    }

    public static final class id {
        public static final int circle = 2131296364;
        public static final int rect = 2131296655;
        public static final int round_rect = 2131296711;
        public static final int triangle = 2131296851;
    }

    public static final class styleable {
        public static final int[] MaterialLetterIcon = new int[]{2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945};
        public static final int MaterialLetterIcon_mli_initials = 0;
        public static final int MaterialLetterIcon_mli_initials_number = 1;
        public static final int MaterialLetterIcon_mli_letter = 2;
        public static final int MaterialLetterIcon_mli_letter_color = 3;
        public static final int MaterialLetterIcon_mli_letter_size = 4;
        public static final int MaterialLetterIcon_mli_letters_number = 5;
        public static final int MaterialLetterIcon_mli_round_rect_rx = 6;
        public static final int MaterialLetterIcon_mli_round_rect_ry = 7;
        public static final int MaterialLetterIcon_mli_shape_color = 8;
        public static final int MaterialLetterIcon_mli_shape_type = 9;
    }
}
