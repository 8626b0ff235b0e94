package se.obvonia.android.helpers;

import java.util.regex.Pattern;

public class InputPattern {

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    private InputPattern() {}

    public static Pattern emailPattern() {
        return EMAIL;
    }
}
