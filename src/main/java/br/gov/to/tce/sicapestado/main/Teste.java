/*
 * Console scratch code: divides the gap between a present and a future value by an annuity factor
 * computed with BigDecimal and prints each step, then prints even and odd numbers in interleaved
 * blocks of five.
 */
package br.gov.to.tce.sicapestado.main;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Teste {

	public static void main(String[] args) {
		BigDecimal total = new BigDecimal(0);
		BigDecimal diferenca = new BigDecimal(0);
		BigDecimal pv = new BigDecimal("1");					// PV
		BigDecimal juros = new BigDecimal("0.001");	// i
		BigDecimal entrada = new BigDecimal("1186.67");	// FV -> valor futuro
		Integer parcelas = 30;									// n
		BigDecimal taxa = new BigDecimal(0);
		
		BigDecimal t1 = new BigDecimal(0);
		BigDecimal t2 = new BigDecimal(0);
		
		diferenca = diferenca.add(pv).subtract(entrada);
		
		t1 = BigDecimal.ONE.add(juros).pow(parcelas).subtract(BigDecimal.ONE);
		t2 = BigDecimal.ONE.add(juros).pow(parcelas).multiply(juros);
		
		// With i = 0.001 and n = 30 the factor (1.001^30 − 1) / (1.001^30 × 0.001) is about
		// 29.5399, kept as 29.54 at two places; total is then −1185.67 / 29.54 = −40.14.
		taxa = t1.divide(t2, 2, RoundingMode.HALF_UP);
		total = diferenca.divide(taxa, 2, RoundingMode.HALF_UP);
		
		System.out.println(t1);
		System.out.println(t2);
		System.out.println(taxa);
		System.out.println(total);
		
		BigDecimal t = new BigDecimal("1186.67");
		BigDecimal dia = t.divide(new BigDecimal("30"), 3, RoundingMode.HALF_UP);
		BigDecimal mes = dia.multiply(new BigDecimal("30"));
		mes.subtract(t);
		
		t.divide(new BigDecimal("30"), 2, RoundingMode.HALF_UP).multiply(new BigDecimal("30")).subtract(t);
		
		int valorPar = 2;
		int valorImpar = 11;
		
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				System.out.println(valorPar);
				valorPar += 2;
			}
			
			// After five steps of 2 the even value stands at 12, so adding 10 makes the next block
			// start at 22; the odd value goes from 21 to 31 the same way.
			valorPar += 10;
			
			for (int k = 0; k < 5; k++) {
				System.out.println(valorImpar);
				valorImpar += 2;
			}
			
			valorImpar += 10;
		}
		
		// 2 4 6 8 10
		// 22 24 26 28 30
		
		// 11 13 15 17 19
		// 31 33 35 37 39
		
	}


}
