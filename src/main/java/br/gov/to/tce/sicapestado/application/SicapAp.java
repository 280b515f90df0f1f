/*
 * Prepares and validates an Atos de Pessoal remessa. executar first loads the previous remessa
 * from the server into a folder under the system-named root and saves it with validation off and
 * warnings on. It then saves the current remessa from the local xml folder and checks keys across
 * the pessoal, folha, relacional and concurso file groups. getRelacional records its target folder
 * in pastaRemessa, which buscarRemessaAnterior reads afterwards, so these calls must keep that
 * order.
 */
package br.gov.to.tce.sicapestado.application;

import br.gov.to.tce.application.JProgressBar;
import br.gov.to.tce.application.RemessaAP;
import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.repository.InfoRemessaRepository;
import br.gov.to.tce.sicapestado.service.RemessaService;
import br.gov.to.tce.util.Envio;
import br.gov.to.tce.util.UnZip;
import br.gov.to.tce.validation.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SicapAp {

	/**
	 * Computed once when the class initialises, from SicapFactory's system at that moment, so the
	 * system must be set beforehand. executar's local variable of the same name shadows it and
	 * points at user.dir alone.
	 */
	private static String pastaRaiz = System.getProperty("user.dir") +File.separator + SicapFactory.getSistema().toString() + "v1";
	/**
	 * Set by getRelacional to the folder of the previous remessa. buscarRemessaAnterior clears it,
	 * and it stays null until getRelacional receives non-empty data.
	 */
	private static String pastaRemessa;

	public static void executar(RemessaAP remessaAP, JProgressBar jProgressBar, JProgressBar jProgressBarDetalhado)
	{
		String pastaRaiz = System.getProperty("user.dir");
		String pastaXml = pastaRaiz + File.separator + "xml";
		// Example: exercicio 2024, unidade gestora id 7 and remessa 5 give
		// <user.dir>/xml/2024/7/5.
		String pastaExercicio = pastaXml + File.separator + Session.getAdmAutenticacao().getExercicio();
		String pastaCnpj = pastaExercicio + File.separator + Session.getAdmAutenticacao().getUnidadeGestora().getId();
		String pastaRemessa = pastaCnpj + File.separator + Session.getAdmAutenticacao().getRemessa();

		try {
			remessaAP.remessaAtual = Session.getAdmAutenticacao().getRemessa();
			// The previous remessa must be loaded before the flags below are flipped, because
			// buscarRemessaAnterior sets validarDados false and aviso true for its own save.
			buscarRemessaAnterior(remessaAP, pastaRemessa, jProgressBar, jProgressBarDetalhado);
			RemessaAP.validarDados = true;
			RemessaAP.aviso = false;
			RemessaAP.remessaCorrente = Session.getAdmAutenticacao().getRemessa();
			// On reanalysis the current remessa is not saved again, but the key checks below still
			// run.
			if (!Session.isReanalise())
			{
				remessaAP.salvarRemessa(pastaRemessa, Session.getAdmAutenticacao().getExercicio(),
						Session.getAdmAutenticacao().getRemessa(), jProgressBar, jProgressBarDetalhado);
			}

			InfoRemessaRepository repository = new InfoRemessaRepository();
			// Each call checks keys for one file group against its model package. The repository's
			// listaErros is read once, after all four calls, and becomes the remessa's error list.
			repository.validateKeyAfterInsertJson(remessaAP.getRemessa(), RemessaAP.arquivosPessoal,  "br.gov.to.tce.model.ap.pessoal");
			repository.validateKeyAfterInsertJson(remessaAP.getRemessa(), RemessaAP.arquivosMensais,  "br.gov.to.tce.model.ap.folha");
			repository.validateKeyAfterInsertJson(remessaAP.getRemessa(), RemessaAP.arquivosRelacionais,  "br.gov.to.tce.model.ap.relacional");
			repository.validateKeyAfterInsertJson(remessaAP.getRemessa(), RemessaAP.arquivosConcurso,  "br.gov.to.tce.model.ap.concurso");

			remessaAP.setErros(repository.listaErros);

		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("ClassNotFoundException"))
			{
				e.printStackTrace();
			}
			if (e instanceof ValidationException) {
				ValidationException val = (ValidationException) e;
				val.getListMessages()
						.forEach(o -> System.out.println(o.getArquivo() + ";  " + o.getConteudo() + ";  " + o.getTipo().name()));
				// The messages become the remessa's errors, so the caller does not take it as clean.
				remessaAP.setErros(val.getListMessages());
			}
			e.printStackTrace();
			// Any other failure reaches the caller, which reports the validation as failed.
			if (!(e instanceof ValidationException)) {
				throw new RuntimeException(e);
			}
		}

	}
	
	private static void buscarRemessaAnterior(RemessaAP remessaAP, String diretorio, JProgressBar jProgressBar, JProgressBar jProgressBarDetalhado) throws Exception
	{
		List<InfoRemessa> remessas = new InfoRemessaRepository().list();

		// Every stored InfoRemessa is zeroed and the system-named root is deleted recursively, so
		// no files from an earlier run remain.
		remessas.forEach(o-> remessaAP.zerarDados(o));
		FileUtils.deleteQuietly(new File(pastaRaiz));
		// Static and regular relational data both extract into the same previous-remessa folder,
		// static first. pastaRemessa is reset first, so a run that gets no data does not use the
		// folder of an earlier run.
		pastaRemessa = null;
		getRelacional(RemessaService.getRelacionalEstatico());
		getRelacional(RemessaService.getRelacional());

		RemessaAP.validarDados = false;
		RemessaAP.aviso = true;
		RemessaAP.remessaCorrente = Session.getAdmAutenticacao().getRemessa();
		
		

		try
		{
			if (pastaRemessa == null)
			{
				throw new ApplicationException("O servidor não retornou os dados da remessa anterior.");
			}
			// If the previous folder lacks InfoRemessa.xml, the file is moved there from the
			// current remessa's folder. The save then passes the current remessa number, not the
			// previous one.
			if (!new File(pastaRemessa+ Envio.barra+"InfoRemessa.xml").exists())
				Envio.moverArquivo(new File(diretorio+Envio.barra+"InfoRemessa.xml"), new File(pastaRemessa+Envio.barra+"InfoRemessa.xml"));
			remessaAP.salvarRemessa(pastaRemessa, Session.getAdmAutenticacao().getExercicio(), Session.getAdmAutenticacao().getRemessa(), jProgressBar, jProgressBarDetalhado);

		}
		catch (Exception e )
		{
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Null or empty input does nothing and leaves pastaRemessa unchanged. Otherwise the payload
	 * goes to remessa minus one under the system-named root: remessa 5 in 2024 for unidade gestora
	 * 7 extracts into <root>/xml/2024/7/4. The input is returned unchanged either way.
	 */
	public static String getRelacional(String remessaBase64) throws Exception {
		if (remessaBase64 != null && !remessaBase64.isEmpty()) {
			String pastaXml = pastaRaiz + File.separator + "xml";
			String pastaExercicio = pastaXml + File.separator + Session.getAdmAutenticacao().getExercicio();
			String pastaCnpj = pastaExercicio + File.separator + Session.getAdmAutenticacao().getUnidadeGestora().getId();

			pastaRemessa = pastaCnpj + File.separator + (Session.getAdmAutenticacao().getRemessa() - 1);
			// Base64 decoding throws IllegalArgumentException on malformed input, before any file
			// is written.
			byte[] zip = Base64.getDecoder().decode(remessaBase64);
			File remessaZip = new File(pastaRemessa + File.separator + "remessa.zip");
			try {
				FileUtils.writeByteArrayToFile(remessaZip, zip);

			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

			// A random name keeps the decrypted temp zip from clashing with remessa.zip or with
			// another call's temp file.
			String fileName = UUID.randomUUID() + "remessaTemp";
			try {
				try (FileInputStream chaveado = new FileInputStream(remessaZip);
						FileOutputStream deschaveado = new FileOutputStream(pastaRemessa + File.separator + fileName + ".zip")) {
					br.gov.to.tce.application.Util.decrypt(chaveado, deschaveado);
				}
				File zipFile = new File(pastaRemessa + File.separator + fileName + ".zip");
				UnZip unzip = new UnZip(zipFile);
				unzip.extract();
				new File(pastaRemessa + File.separator + fileName + ".zip").delete();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
				throw e;
			} catch (Throwable e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Both zips are removed whether extraction succeeds or fails, which leaves only
				// the extracted files in the folder.
				new File(pastaRemessa + File.separator + fileName + ".zip").delete();
				new File(pastaRemessa + File.separator + "remessa.zip").delete();
			}
		
		}
		return remessaBase64;
	}
	
	

}
