/*
 * Turns strings carrying & or § codes into chat components. parse walks the text, buffering plain
 * characters and flushing a styled segment each time a colour, format or six-digit hex code
 * changes the style. parseWithTps splits the text around %tps% placeholders and inserts the tick
 * count, coloured by tpsColor. visuallyBlank skips codes the same way to tell whether a string
 * renders as nothing. copyStrings filters nulls out of a list, with a fallback.
 */
package poe.cross_server_chat.tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class TabText {
    private TabText() {}

    public static Component parse(String input) {
        if (input == null || input.isEmpty())
            return Component.m_237119_();
        MutableComponent out = Component.m_237119_();
        Style style = Style.f_131099_;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            // A code character needs a following character; a trailing & or § stays as literal
            // text.
            if ((current == '&' || current == '§') && i + 1 < input.length()) {
                char control = input.charAt(i + 1);
                // Six hex digits must follow '#'. For "&#00ff00Hi", i += 7 plus the loop increment
                // skips all eight code characters; a non-hex value falls through to the
                // single-character check.
                if (control == '#' && i + 8 <= input.length()) {
                    Integer color = hex(input.substring(i + 2, i + 8));
                    if (color != null) {
                        flush(out, buffer, style);
                        style = style.m_131148_(TextColor.m_131266_(color));
                        i += 7;
                        continue;
                    }
                }

                // Lowercasing makes "&A" behave like "&a".
                ChatFormatting formatting = ChatFormatting.m_126645_(Character.toLowerCase(control));
                if (formatting != null) {
                    flush(out, buffer, style);
                    style = apply(style, formatting);
                    i++;
                    continue;
                }
            }
            buffer.append(current);
        }

        // This final flush emits text that follows the last code.
        flush(out, buffer, style);
        return out;
    }

    static Component parseWithTps(String input, int tps) {
        if (input == null || input.isEmpty())
            return Component.m_237119_();
        MutableComponent composed = Component.m_237119_();
        String rest = input;
        int index;
        // Each segment is parsed separately, so codes before a placeholder do not style text after
        // it. "TPS: %TPS%" with 18 yields "TPS: " then "18" in yellow.
        while ((index = indexOfIgnoreCase(rest, "%tps%")) >= 0) {
            composed.m_7220_(parse(rest.substring(0, index)));
            composed.m_7220_(Component.m_237113_(String.valueOf(tps)).m_130940_(tpsColor(tps)));
            rest = rest.substring(index + "%tps%".length());
        }
        composed.m_7220_(parse(rest));
        return composed;
    }

    static List<String> copyStrings(List<? extends String> source, List<String> fallback) {
        if (source == null || source.isEmpty())
            return fallback;
        List<String> copy = new ArrayList<>();
        for (String value : source)
            if (value != null)
                copy.add(value);
        // A list holding only nulls counts as empty and yields the fallback itself, not a copy.
        return copy.isEmpty() ? fallback : copy;
    }

    private static void flush(MutableComponent out, StringBuilder buffer, Style style) {
        if (buffer.length() == 0)
            return;
        out.m_7220_(Component.m_237113_(buffer.toString()).m_130948_(style));
        buffer.setLength(0);
    }

    private static Style apply(Style style, ChatFormatting formatting) {
        if (formatting == ChatFormatting.RESET)
            return Style.f_131099_;
        return style.m_131157_(formatting);
    }

    private static Integer hex(String value) {
        try {
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int indexOfIgnoreCase(String text, String token) {
        // Only the text is lowercased, so the token must already be lowercase.
        return text.toLowerCase(Locale.ROOT).indexOf(token);
    }

    static boolean visuallyBlank(String text) {
        if (text == null || text.isEmpty())
            return true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                char control = text.charAt(i + 1);
                // Here any six characters after "&#" are skipped as a code, without the hex check
                // that parse makes.
                if (control == '#' && i + 8 <= text.length()) {
                    i += 7;
                    continue;
                }
                if (ChatFormatting.m_126645_(Character.toLowerCase(control)) != null) {
                    i++;
                    continue;
                }
            }
            if (!Character.isWhitespace(c))
                return false;
        }
        return true;
    }

    /**
     * 20 or more is green, 15 to 19 is yellow, and anything lower is red.
     */
    static ChatFormatting tpsColor(int ticks) {
        if (ticks >= 20) return ChatFormatting.GREEN;
        if (ticks >= 15) return ChatFormatting.YELLOW;
        return ChatFormatting.RED;
    }
}
