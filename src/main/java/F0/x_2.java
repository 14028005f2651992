package F0;

abstract class x_2 extends w_2 {
    /**
     * Takes a prefix of str; a negative count throws instead of returning a shorter string.
     */
    public static final String s0(String str, int count) {
        y0.h_2.e(str, "<this>");
        if (count >= 0) {
            String substring = str.substring(0, C0.j_2.c(count, str.length()));
            y0.h_2.d(substring, "substring(...)");
            return substring;
        }
        throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
    }
}
