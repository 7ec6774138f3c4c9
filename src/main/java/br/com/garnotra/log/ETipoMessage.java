/*
 * Message severities that select which log4j level a log entry is written at.
 */
package br.com.garnotra.log;

public enum ETipoMessage {
	INFO, ERROR, WARN, DEBUG
}
