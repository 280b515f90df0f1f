/*
 * Prepares and validates a contábil estado remessa. executar first downloads, decrypts, extracts
 * and saves every earlier remessa of the exercise as reference data. It then saves the current
 * remessa from the local xml folder with validation on and warnings off. State passes through
 * RemessaContabil's static flags validarDados, aviso, remessaCorrente and First, so the order of
 * these steps matters.
 */
package br.gov.to.tce.sicapestado.application;

import br.gov.to.tce.application.JProgressBar;
import br.gov.to.tce.application.contestado.RemessaContabil;
import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.repository.InfoRemessaRepository;
import br.gov.to.tce.sicapestado.service.RemessaService;
import br.gov.to.tce.util.UnZip;
import br.gov.to.tce.validation.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SicapContabilEstado {

	public static void executar(RemessaContabil remessaContabil, JProgressBar jProgressBar, JProgressBar jProgressBarDetalhado) 
	{
		String pastaRaiz = System.getProperty("user.dir");
		String pastaXml = pastaRaiz + File.separator + "xml";
		String pastaExercicio = pastaXml + File.separator + Session.getAdmAutenticacao().getExercicio();
		String pastaCnpj = pastaExercicio + File.separator + Session.getAdmAutenticacao().getUnidadeGestora().getId();
		String pastaRemessa = pastaCnpj + File.separator + Session.getAdmAutenticacao().getRemessa();

		try {
			remessaContabil.remessaAtual = Session.getAdmAutenticacao().getRemessa();
			buscarArquivosRemessasAnteriores(remessaContabil,Session.getAdmAutenticacao().getRemessa(), jProgressBar, jProgressBarDetalhado);
			RemessaContabil.validarDados = true;
			RemessaContabil.aviso = false;
			RemessaContabil.remessaCorrente = Session.getAdmAutenticacao().getRemessa();
			// On reanalysis the current remessa is not saved here, because
			// buscarArquivosRemessasAnteriores has already saved it with validation on as its last
			// loop step.
			if (!Session.isReanalise())
			{
				remessaContabil.salvarRemessa(pastaRemessa, Session.getAdmAutenticacao().getExercicio(), Session.getAdmAutenticacao().getRemessa(), jProgressBar, jProgressBarDetalhado);
			}
			
		} 
		catch (Exception e) 
		{
			if (e.getMessage() != null && e.getMessage().contains("ClassNotFoundException"))
			{
				e.printStackTrace();
			}
			if (e instanceof ValidationException) 
			{
				ValidationException val = (ValidationException) e;
				val.getListMessages()
				.forEach(o -> System.out.println(o.getArquivo() + ";  " + o.getConteudo() + ";  " + o.getTipo().name()));
				// The messages become the remessa's errors, so the caller does not take it as clean.
				remessaContabil.setErros(val.getListMessages());
			}
			e.printStackTrace();
			// Any other failure reaches the caller, which reports the validation as failed.
			if (!(e instanceof ValidationException))
			{
				throw new RuntimeException(e);
			}
		}

	}
	
	private static void buscarArquivosRemessasAnteriores(RemessaContabil remessaContabil, int remessaAtual, JProgressBar jProgressBar, JProgressBar jProgressBarDetalhado) throws Exception
	{
		// Reanalysis adds one so the loop also covers the current remessa. Example: remessa 5
		// becomes 6 and the loop reaches i=5.
		if (Session.isReanalise()) remessaAtual = remessaAtual + 1;
		
		// A remessa number of 15 for exercises up to 2024, or 14 afterwards, skips all loading,
		// including the zeroing of stored data.
		if (remessaAtual == (remessaContabil.getRemessa().getExercicio() <= 2024 ? 15 : 14)){
				return;
		}

		
		// All stored remessas are zeroed, newest first, before the earlier ones are reloaded.
		List<InfoRemessa> remessas = new InfoRemessaRepository().list("Select o From InfoRemessa o order by o.remessa desc");

		remessas.forEach(o-> remessaContabil.zerarDados(o));
		RemessaContabil.First = true;
		// The first index is 1 up to 2024 and 0 afterwards. Example: 2024 with remessa 5 loads 1
		// to 4, and 2025 with remessa 3 loads 0 to 2.
		for(int i = (remessaContabil.getRemessa().getExercicio() <= 2024 ? 1 : 0); i < remessaAtual; i++) 
		{
			String remessaBase64 = RemessaService.getRemessaBase64(Session.getAdmAutenticacao().getUnidadeGestora().getId(),Session.getAdmAutenticacao().getExercicio(), i);
			System.out.println(remessaBase64);
			// Remessas for which the server returns null or empty are skipped, and their folders
			// are left untouched.
			if (remessaBase64 == null || remessaBase64.isEmpty()) continue;
			String pastaRaiz = System.getProperty("user.dir");
			String pastaXml = pastaRaiz + File.separator + "xml";
			String pastaExercicio = pastaXml + File.separator + Session.getAdmAutenticacao().getExercicio();
			String pastaCnpj = pastaExercicio + File.separator + Session.getAdmAutenticacao().getUnidadeGestora().getId();
			String pastaRemessa = pastaCnpj + File.separator + i;

			File pasta = new File(pastaRemessa);
			// The folder for index i is deleted first, so files from an earlier extraction do not
			// mix with this one.
			FileUtils.deleteQuietly(pasta);

			byte[] zip = Base64.getDecoder().decode(remessaBase64);
			File remessaZip = new File(pastaRemessa + File.separator + "remessa.zip");
			try { FileUtils.writeByteArrayToFile(remessaZip, zip); } 
			catch (IOException e1) { e1.printStackTrace(); throw e1; }

			try {
				try (FileInputStream chaveado = new FileInputStream(remessaZip);
						FileOutputStream deschaveado = new FileOutputStream(pastaRemessa + File.separator + "remessaTemp.zip")) {
					br.gov.to.tce.application.Util.decrypt(chaveado, deschaveado);
				}

				File zipFile = new File(pastaRemessa + File.separator + "remessaTemp.zip");
				UnZip unzip = new UnZip(zipFile);
				unzip.extract();

				new File(pastaRemessa + File.separator + "remessaTemp.zip").delete();
			} 
			catch (FileNotFoundException e) 
			{ 
				e.printStackTrace();
				throw e;
			} catch (Throwable e) { e.printStackTrace(); throw e; }

			RemessaContabil.validarDados = false;
			// Only the last index under reanalysis, which is the current remessa, is saved with
			// validation on. Every earlier one is saved as unvalidated reference data.
			if(Session.isReanalise() && i == remessaAtual -1) 
			{
				RemessaContabil.validarDados = true;
			}
			remessaContabil.salvarRemessa(pastaRemessa, Session.getAdmAutenticacao().getExercicio(), i, jProgressBar, jProgressBarDetalhado);
			// First stays true for two saves. With start 1, i=1 leaves it true, and i=2 saves with
			// it true and then clears it, so i=3 onward see false. If the first index is skipped,
			// only one save sees it true.
			if (i > (remessaContabil.getRemessa().getExercicio() <= 2024 ? 1 : 0)) RemessaContabil.First = false;
		}

	}

}
