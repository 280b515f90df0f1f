/*
 * Background thread that keeps printing AtualizacaoService's counter of downloaded files.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.sicapestado.service.AtualizacaoService;

public class PercentualDownload extends Thread {
    
    @Override
    public void run() {
        while (true) {
            System.out.println("Número: " + AtualizacaoService.arquivosBaixados);
        }

    }
}
