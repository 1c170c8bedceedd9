/*
 * Exception that carries an ErrorCode and takes that code's message as its own.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

class AppException(val errorCode: ErrorCode) : Exception(errorCode.message)
