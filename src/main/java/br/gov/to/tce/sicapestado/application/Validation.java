/*
 * Declares the single yes-or-no check that each step's controller supplies.
 */
package br.gov.to.tce.sicapestado.application;

/**
 * A step of the principal screen: "Avançar" leaves it only when validate() returns true.
 */
public interface Validation {

	boolean validate();
}
