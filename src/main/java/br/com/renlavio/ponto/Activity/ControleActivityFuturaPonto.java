package br.com.renlavio.ponto.Activity;

import futura.android.controle.ControleActivity;

/**
 * The application's activity control: follows the activities through the framework's ControleActivity.
 */
public class ControleActivityFuturaPonto extends ControleActivity
{
}
