// Stand-in for the bindroid library's ToStringConverter (not served): a value as text, through a Format when given.
package bindroid.converters;

import java.text.Format;

public class ToStringConverter {
    private final Format mFormat;

    public ToStringConverter() {
        this(null);
    }

    public ToStringConverter(Format format) {
        mFormat = format;
    }

    public String convert(Object valor) {
        if (valor == null) return "";
        return mFormat != null ? mFormat.format(valor) : valor.toString();
    }
}
