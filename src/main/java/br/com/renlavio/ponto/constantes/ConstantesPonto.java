package br.com.renlavio.ponto.constantes;

/**
 * Chaves das preferências (FuncoesUteis shared preferences) usadas pelo app.
 */
public class ConstantesPonto
{
    public static final String FUTURA_PONTO_IMPORTACAO = "FUTURA_PONTO_IMPORTACAO";
    public static final String FUTURA_PONTO_IMPORTACAO_TOKEN = "FUTURA_PONTO_IMPORTACAO_TOKEN";
    public static final String FUTURA_PONTO_IMPORTACAO_CLIENTE_ID = "FUTURA_PONTO_IMPORTACAO_CLIENTE_ID";
    public static final String FUTURA_PONTO_AMBIENTE_DEV = "FUTURA_PONTO_AMBIENTE_DEV";
    public static final String FUTURA_PONTO_IP_LOCAL = "FUTURA_PONTO_IP_LOCAL";
    public static final String FUTURA_PONTO_PORTA_LOCAL = "FUTURA_PONTO_PORTA_LOCAL";
    /** Data/hora do último envio (millis em texto). */
    public static final String FUTURA_PONTO_ULTIMA_REPLICACAO = "FUTURA_PONTO_ULTIMA_REPLICACAO";
}
