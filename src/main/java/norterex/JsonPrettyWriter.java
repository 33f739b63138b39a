/*
 * Writes a JSON object to a Writer with one entry per line, sorted keys, and the indent string
 * repeated once per nesting level. depth is shared by writeObject and writeArray and restored in
 * finally blocks. writeValue dispatches on type and appends the comma, and leaves scalars to
 * JSONValue.
 */
package norterex;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonPrettyWriter {
    private final String indent;
    private final Writer out;
    private int depth;

    public JsonPrettyWriter(String indent, Writer out) {
        this.indent = indent;
        this.out = out;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void writeObject(JSONObject obj) {
        out.write("{");
        writeNewline();

        ++depth;
        try {
            List<String> keys = new ArrayList<>(obj.keySet());
            // Sorting gives a stable key order whatever the map's iteration order.
            keys.sort(String::compareTo);

            for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                String key = it.next();
                writeIndent();

                out.write("\"");
                out.write(JSONValue.escape(key));
                out.write("\"");

                out.write(": ");

                // The comma flag is true for every key but the last.
                writeValue(obj.get(key), it.hasNext());
                writeNewline();
            }
        } finally {
            --depth;
        }

        writeIndent();
        out.write("}");

        // Only the outermost object ends with a newline; a nested one leaves it to the enclosing
        // loop, which writes it after the comma.
        if (depth == 0) {
            writeNewline();
        }
    }

    @SneakyThrows
    private void writeArray(JSONArray arr) {
        out.write("[");

        // An empty array prints as [] on one line, whereas an empty object still spans two lines.
        if (!arr.isEmpty()) {
            writeNewline();

            ++depth;
            try {
                for (Iterator<?> it = arr.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    writeIndent();
                    writeValue(obj, it.hasNext());
                    writeNewline();
                }
            } finally {
                --depth;
            }

            writeIndent();
        }

        out.write("]");
    }

    @SneakyThrows
    private void writeValue(Object obj, boolean comma) {
        if (obj == null) {
            out.write("null");
        } else if (obj instanceof JSONObject) {
            writeObject((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            writeArray((JSONArray) obj);
        } else {
            JSONValue.writeJSONString(obj, out);
        }

        if (comma) {
            out.write(",");
        }
    }

    private void writeNewline() throws IOException {
        out.write("\n");
    }

    private void writeIndent() throws IOException {
        for (int i = 0; i < depth; ++i) {
            out.write(indent);
        }
    }
}
