/*
 * Decides which files the server offers that differ from the ones installed locally, and records
 * installed files in a JSON version.dat. The local state is read from disk each time: the regular
 * files in the working directory's dependency-jars folder plus SicapAnalisador.exe and
 * SicapEstado.jar in the working directory itself. getArquivosParaAtualizacao compares that list
 * with the server's list, and atualizarArquivoVersionDat merges a set of new entries into the same
 * scan and writes the result.
 */
package br.gov.to.tce.sicapestado.atualizacao;

import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.sicapestado.service.AtualizacaoService;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class ArquivosAtualizacao {
	
	private static String NOME_ARQUIVO_VERIFICACAO = "version.dat";
	
	public static void main(String[] args) throws NoSuchAlgorithmException, IOException {		
		List<Arquivo> lista = getArquivosParaAtualizacao();		
		for (Arquivo arquivo : lista) {
			System.out.println(arquivo.getNome() + " - " + 
								arquivo.getTamanho() + " - " +
								arquivo.getUltimaModificacao());
		}		
	}	
	
	/**
	 * The base list is a fresh disk scan, not the previous contents of version.dat; for each new
	 * entry the first local entry with the same case-sensitive name is removed and the new entry
	 * is appended in its place.
	 */
	public static void atualizarArquivoVersionDat(String pasta, List<Arquivo> novosArquivos) {		
		List<Arquivo> listaLocal = getDadosArquivosCliente();
				
		for (Arquivo novo : novosArquivos) {
			for (int i = 0; i < listaLocal.size(); i++) {
				Arquivo arquivo = listaLocal.get(i);
				if(novo.getNome().equals(arquivo.getNome())) {
					listaLocal.remove(i);
					break;
				}
			}
		}		
		
		listaLocal.addAll(novosArquivos);

		Gson gson = new Gson();
		String json = gson.toJson(listaLocal);
		File version = new File(pasta + File.separator + NOME_ARQUIVO_VERIFICACAO);
	
		try {
			// A write failure is only printed, so callers are not told that version.dat is stale.
			FileUtils.writeStringToFile(version, json, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static List<Arquivo> getArquivosParaAtualizacao() {
		AtualizacaoService service = new AtualizacaoService();
		try {			
			List<Arquivo> dadosCliente = getDadosArquivosCliente();
			List<Arquivo> dadosServidor = service.buscarDadosArquivosAtualizacao();			
						
			// With no local files the whole server list is returned, so every file is downloaded.
			if(dadosCliente == null || dadosCliente.isEmpty()) {
				return dadosServidor;
			}			
						
			// First drops server entries that Arquivo.equals considers equal to a client entry;
			// the stream below then also drops entries matching by case-insensitive name, size and
			// modification time.
			dadosServidor.removeAll(dadosCliente);
			
			/**
			 * Dos arquivos restantes, descarta os que existem no cliente com mesmo nome, tamanho e data de modificação
			 * Exemplo: SicapAnalisador.exe | SicapEstado.jar
			 */
			return dadosServidor.size() > 0 ?  
					dadosServidor.stream()
					.filter(o -> !dadosCliente.stream()
							.anyMatch(p -> p.getNome().equalsIgnoreCase(o.getNome()) && 
									p.getTamanho() == o.getTamanho() &&
									p.getUltimaModificacao() == o.getUltimaModificacao()))
					.collect(Collectors.toList()) : dadosServidor;
			
		} catch (IOException e) {
			e.printStackTrace();
			// A failed server query yields an empty list, which reads as nothing to update.
			return new ArrayList<>();
		}				
	}

	private static List<Arquivo> getDadosArquivosCliente() {
		File fileVersion = new File(System.getProperty("user.dir") + File.separator + "dependency-jars");
		File fileVersionApps = new File(System.getProperty("user.dir"));
		
		List<Arquivo> dadosCliente = new ArrayList<>();
		
		File[] arquivosDependencias = fileVersion.listFiles();
		if (arquivosDependencias != null) {
			// Subfolders are skipped; only plain files count.
			for (File file : arquivosDependencias) {						
				if(file.isFile()) {
					Arquivo arquivo = new Arquivo();
					arquivo.setNome(file.getName());
					arquivo.setTamanho(file.length());
					arquivo.setUltimaModificacao(file.lastModified());
					dadosCliente.add(arquivo);
				}			
			}
		}
		
		File[] arquivosApps = fileVersionApps.listFiles();
		if (arquivosApps != null) {
			for (File file : arquivosApps) {						
				if(file.isFile() && 
				   (file.getName().equals("SicapAnalisador.exe") ||
				    file.getName().equals("SicapEstado.jar"))) {
					Arquivo arquivo = new Arquivo();
					arquivo.setNome(file.getName());
					arquivo.setTamanho(file.length());
					arquivo.setUltimaModificacao(file.lastModified());
					dadosCliente.add(arquivo);				
				}			
			}
		}
		
		// Unless both folders exist the scan is discarded and an empty list is returned, so a
		// missing dependency-jars folder makes every server file look new.
		if(fileVersion.exists() && fileVersionApps.exists()) {
			return dadosCliente;			
		}else {
			return new ArrayList<Arquivo>();
		}	
	}
				
}
