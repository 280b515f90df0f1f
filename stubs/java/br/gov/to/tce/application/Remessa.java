/*
 * Scans a folder: each .xml file is passed to arquivoLido, parsed only for well-formedness
 * (failures are kept as errors when validarDados is set), and advances both bars; InfoRemessa.xml
 * supplies the unit id. Afterwards, any stored entry with the same exercicio and remessa is
 * replaced by a single new entry.
 */
package br.gov.to.tce.application;

import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.model.Mensagem;
import br.gov.to.tce.repository.InfoRemessaRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for what the core library's remessas share. It loads the XML files of a folder and
 * reports each file that is not well-formed XML. The court's validation rules are not rebuilt
 * here.
 */
public abstract class Remessa {

	public static boolean validarDados;
	public static boolean aviso;
	public static int remessaCorrente;

	public int remessaAtual;
	private final InfoRemessa remessa = new InfoRemessa();
	private final List<Mensagem> erros = new ArrayList<>();

	public InfoRemessa getRemessa() {
		return remessa;
	}

	public List<Mensagem> getErros() {
		return erros;
	}

	public void setErros(List<Mensagem> mensagens) {
		erros.addAll(mensagens);
	}

	public void zerarDados(InfoRemessa info) {
		InfoRemessaRepository.BANCO.removeIf(o -> o.getExercicio() == info.getExercicio() && o.getRemessa() == info.getRemessa());
	}

	public void salvarRemessa(String pasta, int exercicio, int numero, JProgressBar jProgressBar, JProgressBar jProgressBarDetalhado) {
		remessa.setExercicio(exercicio);
		remessa.setRemessa(numero);
		File[] arquivos = new File(pasta).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".xml"));
		arquivos = arquivos == null ? new File[0] : arquivos;
		for (int i = 0; i < arquivos.length; i++) {
			File arquivo = arquivos[i];
			if (arquivo.getName().equalsIgnoreCase("InfoRemessa.xml")) {
				new InfoRemessaRepository().lerXML(pasta, remessa, null, false, false).forEach(o -> remessa.setIdUnidadeGestora(o.getIdUnidadeGestora()));
			}
			arquivoLido(arquivo.getName());
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(arquivo, new DefaultHandler());
			} catch (Exception e) {
				if (validarDados) {
					erros.add(new Mensagem(Mensagem.ERRO, arquivo.getName(), "XML mal formado: " + e.getMessage()));
				}
			}
			avancar(jProgressBar, i + 1, arquivos.length);
			avancar(jProgressBarDetalhado, i + 1, arquivos.length);
		}
		zerarDados(remessa);
		InfoRemessa salva = new InfoRemessa();
		salva.setIdUnidadeGestora(remessa.getIdUnidadeGestora());
		salva.setExercicio(exercicio);
		salva.setRemessa(numero);
		InfoRemessaRepository.BANCO.add(salva);
	}

	protected void arquivoLido(String nome) {
	}

	private static void avancar(JProgressBar barra, int feitos, int total) {
		if (barra != null) {
			barra.setValue((double) barra.maximum * feitos / total);
		}
	}
}
