package ir.garbevia.app;

public final class Persian {
    private Persian() {}

    // Renders the number with Extended Arabic-Indic (Persian) digits.
    public static String digits(long number) {
        String s = String.valueOf(number);
        StringBuilder out = new StringBuilder();
        // Non-digits such as the minus sign pass through: -305 becomes "-۳۰۵".
        for (char c : s.toCharArray()) out.append(c >= '0' && c <= '9' ? (char) (0x06F0 + c - '0') : c);
        return out.toString();
    }
}
