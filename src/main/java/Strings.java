/*
 * Reads the whole resource into memory, decodes it as UTF-8 and splits it at '\n', dropping one
 * '\r' before each break so both line-ending styles work. get returns "" for any id past the last
 * line, and appendText ignores its section argument.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's texts, read from one UTF-8 resource with one text a line; the line number, counted
 * from 0, is the text's id. The resource has a single section, 0.
 */
public final class Strings {

    private String[] texts;

    public Strings(String resource) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            // Reads until read reports no more bytes.
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int stop = end > start && all.charAt(end - 1) == '\r' ? end - 1 : end;
                lines.addElement(all.substring(start, stop));
                // A final '\n' adds no empty text, because start then reaches the length and the
                // loop ends.
                start = end + 1;
            }
        } catch (Exception e) {
            // Any failure, including a missing resource (null stream), becomes this exception.
            throw new RuntimeException("texts missing: " + resource);
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public final String get(int id) {
        return id < texts.length ? texts[id] : "";
    }

    public final void appendText(StringBuffer buffer, int section, int id) {
        buffer.append(get(id));
    }
}
