/*
 * Controller of the validation step: initialize binds the table columns to Mensagem properties,
 * wraps both progress bars, fills the header labels and starts a validation at once. handleValidar
 * runs validar on a daemon Task, and validar picks the system from SicapFactory, collects its
 * messages into erros sorted by tipo order, shows them in the table and sets arquivosValidados
 * true only when none is of type ERRO, telling PrincipalController which case happened. A state
 * listener on the task resets the button and shows the result alert. validate lets the user go on
 * only when arquivosValidados is true, and handleExportar writes the table to erros.xls.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.application.ApplicationException;
import br.gov.to.tce.application.JProgressBar;
import br.gov.to.tce.application.RemessaAP;
import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.application.contestado.RemessaContabil;
import br.gov.to.tce.model.Mensagem;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.SicapAp;
import br.gov.to.tce.sicapestado.application.SicapContabilEstado;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.application.Validation;
import br.gov.to.tce.util.Date;
import br.gov.to.tce.validation.contestado.mensal.EmpenhoValidation;

import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialicons.MaterialIconView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ValidacaoController implements Initializable, Validation {

	@FXML
	private AnchorPane panePrincipal;
	
	@FXML
	public JFXButton buttonIniciarValidacao;

	@FXML
	public TableView<Mensagem> tableView;

	@FXML
	public Label labelStatus;

	@FXML
	private TableColumn<Mensagem, String> tcTipoMensagem;

	@FXML
	public TableColumn<Mensagem, String> tcArquivo;

	@FXML
	public TableColumn<Mensagem, String> tcMensagem;

	@FXML
	public ProgressBar progressBar;
	
	@FXML
	public ProgressBar progressBarDetalhado;
	/**
	 * Built in initialize and handed to the chosen system's executar, which reports overall and
	 * detailed progress through them.
	 */
	private JProgressBar jProgressBar;
	private JProgressBar jProgressBarDetalhado;

	/**
	 * Written on the task's thread by validar and read by the task listener and by validate; false
	 * from the start of each run until a run ends with no ERRO message.
	 */
	private boolean arquivosValidados;
	/**
	 * Static, so the reference is shared by all instances; each handleValidar call replaces it.
	 */
	private static Task<Void> task;
	/**
	 * Replaced by a new sorted list in each executa method rather than changed in place.
	 */
	private List<Mensagem> erros = new ArrayList<Mensagem>();

	@FXML
	public Label labelUnidadeGestora;

	@FXML
	public Label labelResponsavel;

	@FXML
	public Label labelAno;

	@FXML
	public Label labelRemessa;
	
	@FXML
	private MaterialIconView iconUnidadeGestora;
	
	@FXML
	private Label labelUnidadeGestoraIcon;

	@FXML
	private MaterialIconView iconResponsavel;

	@FXML
	private Label labelResponsavelIcon;

	/**
	 * 32767 is the longest text a cell of the .xls format holds; handleExportar cuts longer values
	 * to this length.
	 */
	private static final Integer MAXIMO_DE_CARACTERES_POR_CELULA = 32767;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// PropertyValueFactory looks up the named property on each Mensagem, so "tipo", "arquivo"
		// and "conteudo" must match its getters.
		tcTipoMensagem.setCellValueFactory(new PropertyValueFactory<>("tipo"));
		tcArquivo.setCellValueFactory(new PropertyValueFactory<>("arquivo"));
		tcMensagem.setCellValueFactory(new PropertyValueFactory<>("conteudo"));
		labelStatus.setText(".....");
		jProgressBar = new JProgressBar(progressBar);
		jProgressBarDetalhado = new JProgressBar(progressBarDetalhado);		
		arquivosValidados = false;
		tableView.setPlaceholder(new Label("Arquivos XML's NÃO Validados."));
		
		labelUnidadeGestora.setText(Session.getAdmAutenticacao().getUnidadeGestora().getNome());
		labelResponsavel.setText(Session.getAdmAutenticacao().getUsuario());
		labelAno.setText("" + Session.getAdmAutenticacao().getExercicio());
		labelRemessa.setText("" + Session.getAdmAutenticacao().getRemessa());
				
		// Passing null is fine because the handler never reads the event; it must come after the
		// wrappers above are built, since the run uses them.
		handleValidar(null);
	}

	@FXML
	public void handleValidar(ActionEvent evt) {
		// Clearing the flag before the task starts makes validate refuse to go on while a run is
		// in progress.
		tableView.getItems().clear();
		arquivosValidados = false;
		// Passes JavaFX's indeterminate value (-1) so the bar animates until the SUCCEEDED or
		// FAILED branch sets a real value.
		jProgressBar.setValue(ProgressIndicator.INDETERMINATE_PROGRESS);
		PrincipalController.validando();

		task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				validar();
				return null;
			}
		};

		// A Task reports state changes on the JavaFX application thread, so this listener may
		// change controls directly.
		task.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldValue, Worker.State newValue) {
				// SUCCEEDED also covers runs that found errors; arquivosValidados chooses which
				// alert is shown.
				if (newValue == Worker.State.SUCCEEDED) {
					jProgressBar.setValue(100);
					buttonIniciarValidacao.setText(Util.StringUTF8("Iniciar Validação"));
					buttonIniciarValidacao.setTextFill(Paint.valueOf("Black"));
					buttonIniciarValidacao.setDisable(false);
					buttonIniciarValidacao.setCursor(Cursor.DEFAULT);
					tableView.setPlaceholder(new Label("Arquivos validados com sucesso."));
					if (arquivosValidados) {
						Util.warningAlert(Util.StringUTF8("Validação realizada com sucesso.")).show();
					} else {
						Util.warningAlert(Util.StringUTF8("Arquivos com erros de validação.")).show();
					}
				}

				if (newValue == Worker.State.RUNNING) {
					buttonIniciarValidacao.setText("Validando! \n Aguarde ...");
					buttonIniciarValidacao.setTextFill(Paint.valueOf("Red"));
					buttonIniciarValidacao.setDisable(true);
					buttonIniciarValidacao.setCursor(Cursor.WAIT);
					tableView.setPlaceholder(new Label(Util.StringUTF8("Arquivos XML's NÃO Validados.")));
				}

				// Reached when validar throws, for example the RuntimeException that
				// executaContabilEstado wraps around an ApplicationException.
				if (newValue == Worker.State.FAILED) {
					jProgressBar.setValue(0);
					// As after a run with errors, the user may go back but not forward.
					PrincipalController.validadoErro();
					buttonIniciarValidacao.setText(Util.StringUTF8("Iniciar Validação"));
					buttonIniciarValidacao.setTextFill(Paint.valueOf("Blue"));
					buttonIniciarValidacao.setDisable(false);
					buttonIniciarValidacao.setCursor(Cursor.DEFAULT);
					Util.warningAlert("Erro ao Validar.").show();
				}
			}
		});

		Thread th = new Thread(task);
		// A daemon thread does not keep the JVM alive if the window is closed during a run.
		th.setDaemon(true);
		th.start();

	}
	
	void executaContabilEstado() {
		// The static list is cleared so this run starts from an empty list.
		RemessaContabil.listaEmpenhoAnulados.clear();
		RemessaContabil remessaContabil = new RemessaContabil();
		SicapContabilEstado.executar(remessaContabil, jProgressBar, jProgressBarDetalhado);
		
		try {
			EmpenhoValidation validacaoEmpenho = new EmpenhoValidation();
			// Any message whose conteudo contains one of the returned strings is dropped; with
			// "123" returned, a message "Empenho 123 ..." is removed, and so is "Empenho 1234 ..."
			// because the test is a substring match.
			List<String> listaEmpenhosAnulados = validacaoEmpenho.RegraOrgaoEmpenhoAnulado(remessaContabil);
			if (!listaEmpenhosAnulados.isEmpty()) {
				List<Mensagem> filteredErros = remessaContabil.getErros().stream()
				        .filter(o -> !listaEmpenhosAnulados.stream().anyMatch(empenho -> o.getConteudo().contains(empenho)))
				        .collect(Collectors.toList());
				remessaContabil.getErros().clear();
				remessaContabil.setErros(filteredErros);
			}
		} catch (ApplicationException e) {
			// Rethrown unchecked because call only goes through validar, which declares no checked
			// exception; the task then ends FAILED.
			throw new RuntimeException(e);
		}
		
		// Stream sorting is stable, so messages with the same tipo order keep the order the system
		// produced.
		erros = remessaContabil.getErros().stream()
				.sorted(Comparator.comparingInt(Mensagem::getTipoOrder))
				.collect(Collectors.toList());
	}
	
	void executaAp() {
		RemessaAP remessaAP = new RemessaAP();
		SicapAp.executar(remessaAP, jProgressBar, jProgressBarDetalhado);
		
		erros = remessaAP.getErros().stream()
				.sorted(Comparator.comparingInt(Mensagem::getTipoOrder))
				.collect(Collectors.toList());
	}
	
	private void validar() {
		String dataInicio = new Date().toStringDateAndHour();

		arquivosValidados = false;
			
		switch (SicapFactory.getSistema()) {
			case SicapContabilEstado:
				executaContabilEstado();
				break;
			case SicapAp:
				executaAp();
				break;
			// Any other system leaves erros as the previous run set it, so the table shows that
			// list again.
			default:
				break;
		}		

		// validar() runs on the task's thread, so the table and the step buttons are changed on the
		// JavaFX application thread, before the SUCCEEDED listener runs.
		Platform.runLater(() -> tableView.getItems().setAll(FXCollections.observableArrayList(erros)));

		System.out.println();
		System.out.println();
		System.out.println("-------------------------------------------------------");
		System.out.println("----------------ERROS DE VALIDAÇÃO---------------------");
		System.out.println();
		System.out.println();
		System.out.println("-------------------------------------------------------");
		erros.forEach(o -> System.out.println(o.getArquivo() + ";  " + o.getConteudo() + ";  " + o.getTipo().name()));
		System.out.println();
		System.out.println();
		System.out.println("-------------------------------------------------------");

		System.out.println("----------------ERROS DE VALIDACAO---------------------");
		System.out.println();
		System.out.println();
		System.out.println("-------------------------------------------------------");

		// Prints the total number of messages, then how many are of type ERRO.
		System.out.println(erros.stream().count());
		System.out.println(erros.stream().filter(m -> m.getTipo().equals(Mensagem.ERRO)).count());
		// validadoOk is posted first and, when any ERRO exists, validadoErro is posted after it,
		// so the error state is applied last.
		arquivosValidados = true;
		Platform.runLater(PrincipalController::validadoOk);
		if (erros.stream().filter(m -> m.getTipo().equals(Mensagem.ERRO)).count() > 0) {
			arquivosValidados = false;
			Platform.runLater(PrincipalController::validadoErro);
		}

		// Start and end timestamps of the run, printed for timing.
		System.out.println(dataInicio);
		System.out.println(new Date().toStringDateAndHour());

	}

	@FXML
	void handleExportar(MouseEvent event) throws IOException {
		System.out.println("Exportar clique");

		// HSSF writes the binary .xls format, matching the erros.xls file name used below.
		Workbook workbook = new HSSFWorkbook();

		Sheet spreadsheet = workbook.createSheet("sample");
		Row row = spreadsheet.createRow(0);

		// Row 0 holds the column header texts.
		for (int j = 0; j < this.tableView.getColumns().size(); j++)
			row.createCell(j).setCellValue(this.tableView.getColumns().get(j).getText());

		// Data row i goes to sheet row i + 1, below the header; getCellData runs the column's
		// value factory, and a null becomes an empty cell.
		for (int i = 0; i < this.tableView.getItems().size(); i++) {
			row = spreadsheet.createRow(i + 1);
			for (int j = 0; j < this.tableView.getColumns().size(); j++) {

				String cellData = this.tableView.getColumns().get(j).getCellData(i) != null
						? this.tableView.getColumns().get(j).getCellData(i).toString()
						: "";

				// A 40000-character message keeps its first 32767 characters.
				if (cellData.length() > MAXIMO_DE_CARACTERES_POR_CELULA) {
					cellData = cellData.substring(0, MAXIMO_DE_CARACTERES_POR_CELULA);
				}

				row.createCell(j).setCellValue(cellData);
			}
		}

		// The window of the clicked node owns the folder dialog.
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File diretorio = directoryChooser.showDialog(stage);
		// Cancelling the dialog returns null, and nothing is written.
		if (diretorio != null) {
			// The warning does not stop the write, so an empty table still yields a file with only
			// the header row.
			if (this.tableView.getItems().isEmpty()) {
				Util.warningAlert("Não existem dados para exportar.").show();
			}

			File targetFile = new File(diretorio, "erros.xls");
			// try-with-resources closes the stream; an IOException reaches the caller through the
			// throws clause.
			try (FileOutputStream fileOut = new FileOutputStream(targetFile)) {
				workbook.write(fileOut);
			}
		}
	}

	@Override
	public boolean validate() {
		if (arquivosValidados) {
			return true;
		}
		// On refusal the warning is shown and false keeps the user on this screen.
		Util.warningAlert("Os arquivos XML's NÃO foram validados.").show();
		return false;
	}
	
	@FXML
    void handleMouseExited(MouseEvent event) {
		labelUnidadeGestoraIcon.setTextFill(Paint.valueOf("black"));
		iconUnidadeGestora.setFill(Paint.valueOf("black"));
    }
	
	@FXML
    void handleMouseEntered(MouseEvent event) {
		// Hovering colours the unit label and icon with Session.AZUL; handleMouseExited turns them
		// black again.
		labelUnidadeGestoraIcon.setTextFill(Paint.valueOf(Session.AZUL));
		iconUnidadeGestora.setFill(Paint.valueOf(Session.AZUL));
    }

    @FXML
    void handleMouseClicked(MouseEvent event) {
    	// A click on the hover area opens the login through LoginController.abrirLogin.
    	LoginController.abrirLogin();
    }

}
