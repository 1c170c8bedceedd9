/*
 * Holds the REP settings for this terminal. LoadDB fills the fields from the first row of any
 * select the caller passes, and Save writes them back to repn. Flags are stored as 1 or 0 and the
 * two enums as ordinals, so a loaded and saved row keeps its values.
 */
package br.com.renlavio.ponto.Cadastro;

import futura.android.basedados.br.BaseDados;

/**
 * Registro da tabela repn (configuração do REP deste terminal).
 */
public class Repn
{
    /**
     * Stored by ordinal, so the column holds 0 to 5 and the constant order must not change.
     */
    public enum RepTempoContador { TMP_0, TMP_1, TMP_2, TMP_3, TMP_4, TMP_5 }

    /**
     * Stored by ordinal: 0 is CRITERIOSA, 1 is NORMAL, 2 is BAIXA.
     */
    public enum RepModoVerificacao { CRITERIOSA, NORMAL, BAIXA }

    /**
     * These defaults remain when LoadDB finds no row, because the result of carrega is ignored.
     */
    private Integer id = 0;
    private String descricao = "";
    private Integer empresaInteger = 0;
    private Integer endPrestacaoServicoInteger = 0;
    private Boolean mobileBatidaReconFacial = false;
    private Boolean mobileEfeitoSonoro = false;
    private Boolean mobileCapturaGps = false;
    private RepTempoContador mobileTempoContador = RepTempoContador.TMP_3;
    private RepModoVerificacao mobileModoVerificacao = RepModoVerificacao.NORMAL;

    /**
     * sql is a complete statement written by the caller, unlike the where fragments the other
     * record classes take.
     */
    public void LoadDB(String sql, String[] args)
    {
        CadastroSQLite.carrega(sql, args, c -> {
            id = CadastroSQLite.inteiro(c, "_id");
            descricao = CadastroSQLite.texto(c, "descricao");
            empresaInteger = CadastroSQLite.inteiro(c, "fk_empresa");
            endPrestacaoServicoInteger = CadastroSQLite.inteiro(c, "fk_end_prestacao_servico");
            // Only 1 counts as true. Any other stored value, 2 included, gives false.
            mobileBatidaReconFacial = CadastroSQLite.inteiro(c, "mobile_batida_recon_facial") == 1;
            mobileEfeitoSonoro = CadastroSQLite.inteiro(c, "mobile_efeito_sonoro") == 1;
            mobileCapturaGps = CadastroSQLite.inteiro(c, "mobile_captura_gps") == 1;
            // The stored integer is used directly as an array index. For example, 3 gives TMP_3,
            // and a value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            mobileTempoContador = RepTempoContador.values()[CadastroSQLite.inteiro(c, "mobile_tempo_contador")];
            mobileModoVerificacao = RepModoVerificacao.values()[CadastroSQLite.inteiro(c, "mobile_modo_verificacao")];
        });
    }

    /** Grava (insere ou substitui) o registro com log = 1: a linha em change o envia ao servidor antes da próxima carga. */
    public void Save()
    {
        // insert or replace overwrites the row that has the same _id. Booleans become 1 or 0 and
        // the enums their ordinals, matching how LoadDB reads them back.
        BaseDados.getInstance().execSQL("insert or replace into repn (_id, descricao, fk_empresa, fk_end_prestacao_servico, "
                        + "mobile_batida_recon_facial, mobile_efeito_sonoro, mobile_captura_gps, mobile_tempo_contador, "
                        + "mobile_modo_verificacao, log) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
                new Object[] { id, descricao, empresaInteger, endPrestacaoServicoInteger, mobileBatidaReconFacial ? 1 : 0,
                        mobileEfeitoSonoro ? 1 : 0, mobileCapturaGps ? 1 : 0, mobileTempoContador.ordinal(), mobileModoVerificacao.ordinal() });
    }

    public Integer getId()
    {
        return id;
    }

    public Integer getEmpresaInteger()
    {
        return empresaInteger;
    }

    public void setEmpresaInteger(Integer empresaInteger)
    {
        this.empresaInteger = empresaInteger;
    }

    public Integer getEndPrestacaoServicoInteger()
    {
        return endPrestacaoServicoInteger;
    }

    public Boolean getMobileBatidaReconFacial()
    {
        return mobileBatidaReconFacial;
    }

    public Boolean getMobileEfeitoSonoro()
    {
        return mobileEfeitoSonoro;
    }

    public Boolean getMobileCapturaGps()
    {
        return mobileCapturaGps;
    }

    public RepTempoContador getMobileTempoContador()
    {
        return mobileTempoContador;
    }

    public RepModoVerificacao getMobileModoVerificacao()
    {
        return mobileModoVerificacao;
    }
}
