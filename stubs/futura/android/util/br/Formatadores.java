package futura.android.util.br;

// Stand-in for the maker's framework class Formatadores: date and date-time formats.

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatadores
{
    private static final Formatadores mInstance = new Formatadores();

    public static Formatadores getInstance()
    {
        return mInstance;
    }

    public Format formatadorDataHora()
    {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    public String formataDataHora(Date data)
    {
        return formatadorDataHora().format(data);
    }

    public String formataData(Date data)
    {
        return new SimpleDateFormat("dd/MM/yyyy").format(data);
    }
}
