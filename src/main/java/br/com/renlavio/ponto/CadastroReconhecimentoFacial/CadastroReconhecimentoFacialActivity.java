package br.com.renlavio.ponto.CadastroReconhecimentoFacial;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: replaced by a helper
public class CadastroReconhecimentoFacialActivity extends AppCompatActivity
{
}
