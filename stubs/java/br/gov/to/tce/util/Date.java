/*
 * Formats its creation time.
 */
package br.gov.to.tce.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the core library's Date: the moment it was made, as text.
 */
public class Date {

	private final LocalDateTime agora = LocalDateTime.now();

	public String toStringDateAndHour() {
		return agora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
	}
}
