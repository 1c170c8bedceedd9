/*
 * registrar parses the typed code and loads the employee. It then either shows a receipt of the
 * last punch, or checks the company and mobile permission, remembers the employee and opens
 * CameraActivity. onActivityResult turns the returned photo into a ConfirmacaoBatidaActivity
 * launch. That launch carries employee, time, company, service address, photo bytes and, when the
 * REP asks for it, GPS coordinates. Admin mode is handled in onResume by opening
 * EnviarRegistrosPendentesActivity, with the flag cleared when it returns.
 */
package br.com.renlavio.ponto.RegistroManual

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import br.com.renlavio.ponto.Activity.BaseActivityPonto
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.Camera2.CameraActivity
import br.com.renlavio.ponto.Funcoes.GPSTracker
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity
import br.com.renlavio.ponto.View.EnviarRegistrosPendentesActivity

import futura.android.basedados.br.BaseDados
import futura.android.mensage.br.MensagemView
import futura.android.util.br.Formatadores

import genericFutura.model.geral.CadastroEndereco

import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Batida pelo código do funcionário: as mesmas verificações do reconhecimento facial, foto pela
 * CameraActivity e confirmação na ConfirmacaoBatidaActivity. Atende também os modos administrador
 * e comprovante do menu.
 */
class RegistroManualFragment : Fragment() {

    companion object {
        private const val REQUEST_FOTO = 7
        private const val REQUEST_ADMIN = 8
        /**
         * Static, so it is shared by all instances: true only between an instance's onResume and
         * onPause.
         */
        private var fragActive = false
        fun isFragActive(): Boolean = fragActive
    }

    private lateinit var edtCodigo: EditText
    private var funcionario: CadastroPontoFuncionario? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_registro_manual, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        edtCodigo = view.findViewById(R.id.RegistroManual_edtCodigo)
        view.findViewById<View>(R.id.RegistroManual_btnRegistrar).setOnClickListener { registrar() }
    }

    override fun onResume() {
        super.onResume()
        fragActive = true
        // The admin mode may have been turned on while the recognition screen was showing.
        if (BaseActivityPonto.isModoAdmin()) onModoAdmin()
    }

    override fun onPause() {
        fragActive = false
        super.onPause()
    }

    private fun registrar() {
        try {
            // Example: a typed ' 42 ' gives 42, while an empty or non-numeric entry throws with
            // the informe_codigo_funcionario message, shown as a warning by the catch below.
            val codigo = edtCodigo.text.toString().trim().toIntOrNull()
                ?: throw Exception(getString(R.string.informe_codigo_funcionario))
            val func = CadastroPontoFuncionario()
            if (!func.LoadDB(" _id = ?", codigo.toString())) {
                throw Exception(getString(R.string.funcionario_nao_encontrado))
            }
            // Receipt mode is checked before the company and authorization checks, so any
            // registered employee can see a receipt.
            if (BaseActivityPonto.isModoComprovante()) {
                comprovante(func)
                return
            }
            // Mesmas verificações de ReconhecimentoFacialFragment.processRecognizedFace
            if (!func.empresa.equals(FuturaMobilePontoApplication.getRepn().empresaInteger)) {
                throw Exception(getString(R.string.funcionario_nao_pertence_a_empresa))
            }
            // Only the two listed UtilizaPontoMobileTipo values pass; any other value, null
            // included, is rejected.
            if (func.utilizaPontoMobile != CadastroPontoFuncionario.UtilizaPontoMobileTipo.PONTO_MOBILE_APP_PESSOAL
                && func.utilizaPontoMobile != CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE
            ) {
                throw Exception(getString(R.string.funcionario_nao_autorizado))
            }
            funcionario = func
            edtCodigo.text.clear()
            startActivityForResult(Intent(requireContext(), CameraActivity::class.java), REQUEST_FOTO)
        } catch (e: Exception) {
            MensagemView.show(activity, "" + e.message, MensagemView.MensageTipo.AVISO)
        }
    }

    private fun comprovante(func: CadastroPontoFuncionario) {
        val cursor = BaseDados.getInstance().select(
            "select data_hora from repn_batida where fk_funcionario = ? order by data_hora desc limit 1",
            arrayOf(func.id.toString())
        )
        // A null cursor gives the no-punch text; otherwise data_hora is read as epoch milliseconds
        // and formatted, and use closes the cursor.
        val texto = if (cursor == null) getString(R.string.sem_batida) else cursor.use {
            getString(R.string.comprovante_ultima_batida, Formatadores.getInstance().formataDataHora(Date(it.getLong(0))))
        }
        edtCodigo.text.clear()
        // Receipt mode lasts for one code: it is switched off here, so the next code makes a
        // normal punch.
        BaseActivityPonto.setModoComprovante(false)
        MensagemView.show(activity, func.razaoSocial + "\n" + texto, MensagemView.MensageTipo.INFO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared whatever the result, before onResume runs again, so returning from the
        // pending-records screen does not reopen it.
        if (requestCode == REQUEST_ADMIN) {
            BaseActivityPonto.setModoAdmin(false)
        }
        val func = funcionario
        // A cancelled photo returns here and leaves funcionario set; the next successful registrar
        // replaces it.
        if (requestCode != REQUEST_FOTO || resultCode != Activity.RESULT_OK || data == null || func == null) return
        // Cleared first so a repeated result cannot confirm the same employee twice.
        funcionario = null

        val repn = FuturaMobilePontoApplication.getRepn()
        // The punch time is taken when the photo result arrives, not when the code was typed. The
        // execute flag is forwarded from CameraActivity with false as the default, and the photo
        // file is read whole into the extra.
        val intent = Intent(activity, ConfirmacaoBatidaActivity::class.java)
            .putExtra("batida_funcionario_ponto_id", func.id)
            .putExtra("batida_funcionario_ponto_data_hora", Calendar.getInstance().timeInMillis)
            .putExtra("batida_funcionario_ponto_execute", data.getBooleanExtra("batida_funcionario_ponto_execute", false))
            .putExtra("batida_funcionario_ponto_empresa_id", repn.empresaInteger)
            .putExtra("batida_funcionario_ponto_end_prestacao_servico_id", endPrestacaoServico(repn))
            .putExtra("batida_funcionario_ponto_imagem", File(data.getStringExtra(CameraActivity.FILE_ABSOLUTE_PATH)!!).readBytes())
        // Without a location the settings dialog is shown but the punch still goes on, just
        // without coordinates.
        if (repn.mobileCapturaGps) {
            val gpsTracker = GPSTracker(context)
            if (gpsTracker.canGetLocation()) {
                intent.putExtra("batida_funcionario_ponto_data_lat", gpsTracker.latitude)
                    .putExtra("batida_funcionario_ponto_data_long", gpsTracker.longitude)
            } else {
                gpsTracker.showSettingsAlert()
            }
        }
        startActivity(intent)
    }

    /** Endereço configurado no REP ou, sem ele, o endereço FATURA da empresa (como no reconhecimento). */
    private fun endPrestacaoServico(repn: Repn): Int {
        val empresaId = repn.empresaInteger
        // No company on the REP means no address: 0 is returned without a lookup.
        if (empresaId == null || empresaId == 0) return 0
        val endereco = CadastroPontoEndereco()
        val endId = repn.endPrestacaoServicoInteger
        // Example: endPrestacaoServicoInteger 15 loads address 15; null or 0 with company 3 loads
        // company 3's address whose tipo_endereco is the FATURA ordinal.
        if (endId != null && endId != 0) endereco.LoadDB(" _id = ?", endId.toString())
        else endereco.LoadDB(" fk_cadastro = ? and tipo_endereco = ?", empresaId.toString(), CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal.toString())
        return endereco.id
    }

    fun onModoAdmin() {
        // Does nothing while detached; onResume checks isModoAdmin and calls this again once the
        // fragment is shown.
        if (isAdded) {
            startActivityForResult(Intent(requireContext(), EnviarRegistrosPendentesActivity::class.java), REQUEST_ADMIN)
        }
    }

    fun onModoComprovante() {
        // Only prompts; the receipt itself happens in registrar while
        // BaseActivityPonto.isModoComprovante() is true.
        context?.let { Toast.makeText(it, R.string.comprovante_digite_codigo, Toast.LENGTH_LONG).show() }
    }
}
