/*
 * Builds the application's modal alerts and checks text for unexpected characters. The factory
 * methods configure a JavaFX Alert and return it unshown, so the caller decides when to call show
 * or showAndWait. The export variant wires a button to exportarOcorrencias, which asks for a
 * folder and writes the file-to-lines map into a sorted XLS sheet. SPECIAL_CHAR_PATTERN is shared
 * by containsSpecialCharacter and findAllSpecialCharacters, so changing it changes both checks.
 */
package br.gov.to.tce.sicapestado.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Util {
	
	public static Alert warningAlert(String message) {
		Alert alert = new Alert(AlertType.WARNING);
		alert.setTitle("Aviso");
		// A null header text removes the header area, so only the title and content are shown.
		alert.setHeaderText(null);
		alert.setContentText(message);
		return alert;
	}

	public static Alert errorAlert(String message) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Erro");
		alert.setHeaderText(null);
		alert.setContentText(message);
		return alert;
	}
	
	public static Alert informationAlert(String message) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Alerta");
		alert.setHeaderText(null);
		alert.setContentText(message);
		return alert;
	}

	/**
	 * Replaces the dialog content with a label and a button, so the button's action is the only
	 * way to open the URL.
	 */
	public static Alert warningAlertWithHyperLink(String message, String buttonText, String url) {
		Alert alert = new Alert(AlertType.WARNING);
		alert.setTitle("Aviso");
		alert.setHeaderText(null);

		Label label = new Label(message);
		Button button = new Button(buttonText);
		button.setOnAction(event -> {
			try {
				// Any failure to open the browser, including a malformed URI, is only printed to
				// the console and the dialog stays open.
				java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});

		VBox content = new VBox(5);
		content.getChildren().addAll(label, button);

		alert.getDialogPane().setContent(content);

		return alert;
	}
	
	public static Alert warningAlertWithHyperLinkAndExport(String message, String buttonTextLink, String url, Map<String, List<Integer>> ocorrencias) {
	    Alert alert = new Alert(AlertType.WARNING);
	    alert.setTitle("Aviso");
	    alert.setHeaderText(null);

	    Label label = new Label(message);

	    // Botão que abre o link
	    Button buttonLink = new Button(buttonTextLink);
	    buttonLink.setOnAction(event -> {
	        try {
	            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    });

	    // Botão que exporta
	    Button buttonExport = new Button("Exportar lista completa");
	    buttonExport.setOnAction(event -> {
	        try {
	            // The event source is the button inside the dialog, so its window is the alert's
	            // own stage, which then owns the folder chooser.
	            Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
	            exportarOcorrencias(ocorrencias, stage);
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            // Export failures are reported in a separate warning alert rather than being
	            // rethrown out of the button handler.
	            Util.warningAlert("Falha ao exportar ocorrências:\n" + ex.getMessage()).show();
	        }
	    });

	    VBox content = new VBox(5);
	    content.getChildren().addAll(label, buttonLink, buttonExport);

	    alert.getDialogPane().setContent(content);
	    return alert;
	}
	
	/**
	 * Does nothing when the user cancels the chooser; otherwise any existing file with the fixed
	 * name in the chosen folder is overwritten.
	 */
	private static void exportarOcorrencias(Map<String, List<Integer>> ocorrencias, Stage stage) throws IOException {
	    DirectoryChooser directoryChooser = new DirectoryChooser();
	    File diretorio = directoryChooser.showDialog(stage);
	    // Seleção cancelada pelo usuário
	    if (diretorio == null) {
	        return;
	    }

	    File arquivoSaida = new File(diretorio, "erros_encoding.xls");

	    Workbook workbook = new HSSFWorkbook();
	    Sheet sheet = workbook.createSheet("Ocorrencias");

	    // Cabeçalho
	    Row headerRow = sheet.createRow(0);
	    headerRow.createCell(0).setCellValue("Arquivo");
	    headerRow.createCell(1).setCellValue("Linha");

	    // Preenchimento
	    int rowIndex = 1;

	    // Criar lista de todas as ocorrências
	    List<ArquivoLinha> arquivoLinha = new ArrayList<>();
	    for (Map.Entry<String, List<Integer>> entry : ocorrencias.entrySet()) {
	        String nomeArquivo = entry.getKey();
	        List<Integer> linhas = entry.getValue();
	        // Files with a null or empty line list produce no rows, so they do not appear in the
	        // export at all.
	        if (linhas != null && !linhas.isEmpty()) {
	            for (Integer linha : linhas) {
	                arquivoLinha.add(new ArquivoLinha(nomeArquivo, linha));
	            }
	        }
	    }

	    // Ordenar por nome do arquivo e depois pela linha
	    arquivoLinha.sort((a, b) -> {
	        // The file name is compared ignoring case and then the line number, so {"b.txt":[3,1],
	        // "A.txt":[2]} becomes rows A.txt 2, b.txt 1, b.txt 3.
	        int cmp = a.arquivo.compareToIgnoreCase(b.arquivo);
	        if (cmp != 0) return cmp;
	        return Integer.compare(a.linha, b.linha);
	    });

	    // Adiciona os dados já ordenados na planilha
	    for (ArquivoLinha al : arquivoLinha) {
	        // Data rows start at index 1 because row 0 holds the header.
	        Row row = sheet.createRow(rowIndex++);
	        row.createCell(0).setCellValue(al.arquivo);
	        row.createCell(1).setCellValue(al.linha);
	    }

	    try (FileOutputStream fileOut = new FileOutputStream(arquivoSaida)) {
	        workbook.write(fileOut);
	    }
	    workbook.close();

	    Util.warningAlert("Arquivo exportado com sucesso em:\n" + arquivoSaida.getAbsolutePath()).show();
	}

	/**
	 * Holds one flattened file and line pair so that all occurrences can be sorted together before
	 * they are written.
	 */
	private static class ArquivoLinha {
	    String arquivo;
	    int linha;

	    public ArquivoLinha(String arquivo, int linha) {
	        this.arquivo = arquivo;
	        this.linha = linha;
	    }
	}
	
	/**
	 * Returns its argument unchanged; it does no conversion.
	 */
	public static String StringUTF8(String string) {
		return string;
	}
	
	/**
	 * Matches any character that is not a letter, a digit, ASCII punctuation, whitespace, a
	 * no-break space or one of ° ² § ´. It also matches the literal text "&amp;". Example: "Ação
	 * 1/2" has no match.
	 */
	private static final Pattern SPECIAL_CHAR_PATTERN =
	        Pattern.compile("[^\\p{Alnum}\\p{Punct}\\p{L}\\s\\u00A0,°²§´/\\\\:]|&amp;");

	/**
	 * Null and empty input count as having no special character.
	 */
	public static boolean containsSpecialCharacter(String input) {
		if (input == null || input.isEmpty()) {
			return false;
		}

		Matcher matcher = SPECIAL_CHAR_PATTERN.matcher(input);
		return matcher.find();
	}

	/**
	 * Collects every match in order, including repeats, so "x&amp;y&amp;" yields two entries;
	 * input must not be null, because Pattern.matcher throws NullPointerException on null.
	 */
	public static List<String> findAllSpecialCharacters(String input) {
	    List<String> result = new ArrayList<>();
	    Matcher matcher = SPECIAL_CHAR_PATTERN.matcher(input);
	    while (matcher.find()) {
	        result.add(matcher.group());
	    }
	    return result;
	}

}
