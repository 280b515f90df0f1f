/*
 * Runs the login window: the typed key is checked, turned into an authentication record kept in
 * Session, and then a background Task either downloads pending update files and hands over to
 * SicapUpdate.jar, or refreshes session data and opens the main screen. The static autenticacao
 * and task fields are shared between the instance that runs the Task and the static window
 * openers, whose close handlers cancel a running task. Order inside the task is fixed: logar must
 * set autenticacao before atualizarSistema serializes it and before atualizarDadosSessao reads its
 * unit, year and remessa.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.sicapestado.service.RemessaService;
import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.model.adm.AdmAutenticacao;
import br.gov.to.tce.repository.InfoRemessaRepository;
import br.gov.to.tce.sicapestado.application.ApplicationException;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;
import br.gov.to.tce.sicapestado.main.Tela;
import br.gov.to.tce.sicapestado.service.AtualizacaoService;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;
import br.gov.to.tce.sicapestado.service.InformacaoAtualizacaoService;
import br.gov.to.tce.util.Envio;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoginController implements Initializable {

	@FXML
	private ProgressIndicator progressIndicator;

	@FXML
	public JFXTextField tfChaveAutenticacao;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private JFXButton buttonEntrar;

	@FXML
	private JFXButton buttonLimpar;

	/**
	 * Last lookup result, static so the updater launch and convertAdmAutenticacao can read it; a
	 * null left here by logar is turned into an ApplicationException.
	 */
	private static AdmAutenticacao autenticacao;

	/**
	 * Task most recently started by handleEntrar; the close handlers and handleLimpar cancel it
	 * only while it is running.
	 */
	private static Task<Void> task;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Sets the application mode before the repository below is used.
		SicapFactory.modo(SicapFactory.ModoAplicacao.ANALISADOR);

		// Em máquinas de desenvolvimento, preenche a chave a partir de uma remessa local
		if("usuario1".equalsIgnoreCase(System.getProperty("user.name")) ||
			"usuario2".equalsIgnoreCase(System.getProperty("user.name")) ||
			"usuario3".equalsIgnoreCase(System.getProperty("user.name")) ||
			"usuario4".equalsIgnoreCase(System.getProperty("user.name")) ||
			"usuario5".equalsIgnoreCase(System.getProperty("user.name")) ||
			"usuario6".equalsIgnoreCase(System.getProperty("user.name"))){
			File f = new File("C:\\Users\\usuario1\\Downloads\\1REMESSA\\");

			if(!f.exists())
				f = new File("c:\\Users\\usuario6\\Downloads\\1REMESSA");

			if(!f.exists())
				f = new File("C:\\Users\\usuario4\\Documents\\Teste Sistemas Dez21");

			if(!f.exists())
				f = new File("C:\\Users\\usuario3\\Documents\\projetostce\\remessas");
			if(f.exists() && f.isDirectory()){
				// A FolhaPagamento.xml in the folder adds a -29 system suffix to the prefilled
				// key; without it there is no suffix.
				String idSitema =  new File (f.getPath()+Envio.barra + "FolhaPagamento.xml").exists()?"-29":"";
				List<InfoRemessa> lista = null;
				try {
					lista = new InfoRemessaRepository(false).lerXML(f.getAbsolutePath(), new InfoRemessa(), null, false, false);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// When no remessa can be read, the field is left empty instead of the window
				// failing.
				if(lista == null || lista.size() == 0)
					return;

				// Builds the key as unit-year-remessa plus optional suffix, e.g. year 2021 and
				// remessa 3 give id-2021-3, or id-2021-3-29 when the payroll file exists.
				tfChaveAutenticacao.setText(lista.get(0).getIdUnidadeGestora()+"-"+lista.get(0).getExercicio()+"-"+lista.get(0).getRemessa()+idSitema);
			}
		}
	}

	/**
	 * Shows the login as a modal utility window and blocks until it closes; closing while the task
	 * runs cancels it instead, and the CANCELLED listener then ends the program.
	 */
	public static void abrirLogin() {
		try {
			Stage stage = new Stage(StageStyle.UTILITY);
			stage.setResizable(false);
			Parent parent = FXMLLoader.load(LoginController.class.getResource(Tela.LOGIN.getFxml()));
			Scene scene = new Scene(parent, 600.0d, 318.0d);
			scene.getStylesheets().add("/br/gov/to/tce/sicapestado/css/styleLogin.css");
			stage.setTitle("Login");
			stage.setScene(scene);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setOnCloseRequest(event -> {
				if (task != null && task.isRunning())
					task.cancel();
				else
					stage.close();
			});

			stage.showAndWait();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same window as abrirLogin but decorated, and closing it with no running task ends the
	 * process with status -1, so the main screen is not reached without a login.
	 */
	public static void abrirTelaLoginPrincipal()
	{
		try {
			Stage stage = new Stage(StageStyle.DECORATED);
			stage.setResizable(false);
			Parent parent = FXMLLoader.load(LoginController.class.getResource(Tela.LOGIN.getFxml()));
			Scene scene = new Scene(parent, 600.0d, 318.0d);
			scene.getStylesheets().add("/br/gov/to/tce/sicapestado/css/styleLogin.css");
			stage.setTitle("Login");
			stage.setScene(scene);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setOnCloseRequest(event -> {
				if (task != null && task.isRunning())
					task.cancel();
				else
					System.exit(-1);
			});

			stage.showAndWait();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Uses the test-key lookup when the text has the test-key shape and the normal lookup
	 * otherwise; Session's test flag and authentication change only when a record comes back.
	 */
	private void logar() throws IOException, ApplicationException {


		if (isChaveTesteValida(tfChaveAutenticacao.getText())) {
			autenticacao = AutenticacaoService.getAdmAutenticacaoTeste(tfChaveAutenticacao.getText());
			if(autenticacao != null) {
				Session.setChaveTeste(true);
				Session.setAdmAutenticacao(autenticacao);
			}
		} else {
			autenticacao = AutenticacaoService.getAdmAutenticacao(tfChaveAutenticacao.getText());
			if(autenticacao != null) {
				Session.setAdmAutenticacao(autenticacao);
				Session.setChaveTeste(false);
			}
		}

		// A null from either lookup becomes an ApplicationException, whose message the FAILED
		// branch shows in an alert.
		if (autenticacao == null) {
			throw new ApplicationException("Chave inválida");
		}

	}

	/**
	 * A null or empty list means nothing to update and login goes on; otherwise the files are
	 * downloaded and the process exits inside executarSicapUpdate, so the session refresh never
	 * runs.
	 */
	private void atualizarSistema() throws Exception {
		List<Arquivo> arquivosAtualizacao = ArquivosAtualizacao.getArquivosParaAtualizacao();

		if (arquivosAtualizacao == null || arquivosAtualizacao.isEmpty())
			return;

		baixarArquivosAtualizacao(arquivosAtualizacao);

		executarSicapUpdate(arquivosAtualizacao);
	}

	/**
	 * Hands the authentication to the updater as Base64 of its UTF-8 JSON, which makes it one
	 * command-line argument; the JVM then exits with -111, and a failure to start the process
	 * becomes an ApplicationException.
	 */
	private void executarSicapUpdate(List<Arquivo> arquivosAtualizacao) throws ApplicationException {
		try {
			Gson gson = new Gson();
			String json = Base64.getEncoder().encodeToString(gson.toJson(autenticacao).getBytes(StandardCharsets.UTF_8));
			String localFile = System.getProperty("user.dir") + File.separator + "SicapUpdate.jar";
			String[] cmd = {"java", "-jar", localFile, json};

			Runtime.getRuntime().exec(cmd);
			System.exit(-111);
		} catch (Exception e) {
			throw new ApplicationException("Não foi possível executar o sicap update. Entrar em contato com o SICAP Contábil.");
		}
	}

	/**
	 * Runs after logar and reads the unit id, year and remessa from autenticacao; it loads the 20
	 * latest update notes and clears any file list kept in Session.
	 */
	private void atualizarDadosSessao() throws IOException {
		Session.setExisteRemessaAtualNoServidor(RemessaService.existeRemessa(autenticacao.getUnidadeGestora().getId(), autenticacao.getExercicio(), autenticacao.getRemessa()));
		Session.setInformacaoAtualizacao(InformacaoAtualizacaoService.ultimasAtualizacoes(20));
		Session.setArquivos(null);
	}

	/**
	 * The body runs on a background thread; ApplicationException and IOException pass through with
	 * their own messages, and other failures are wrapped so the FAILED alert has a readable
	 * message.
	 */
	private Task<Void> logarAtualizarTask() {
		Task<Void> taskAtualizacao = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					logar();
					atualizarSistema();
					atualizarDadosSessao();
					return null;
				} catch (ApplicationException | IOException e) {
					throw e;
				}catch (ClassNotFoundException | NoClassDefFoundError e) {
					throw new RuntimeException("A atualização do sistema não foi bem sucedida, entre em contato com o suporte.", e);
				} catch (Exception e) {
					throw new RuntimeException("Um erro inesperado ocorreu.", e);
				}
			}
		};
		return taskAtualizacao;
	}

	/**
	 * Starts the login task on a daemon thread; the state listener runs on the JavaFX thread and
	 * drives the progress bar, the buttons and, on success, the switch to the main screen.
	 */
	@FXML
	public void handleEntrar(ActionEvent event) throws InterruptedException {
		task = logarAtualizarTask();
		task.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
				switch (newState) {
				case RUNNING:
					// A negative progress value puts the bar into indeterminate mode while the
					// task runs.
					progressBar.setProgress(-0.3);
					controleBotoes(false);
					break;
				case SUCCEEDED:
					progressBar.setProgress(1);
					controleBotoes(true);
					// The window to close is found from the clicked control, so this handler needs
					// a Button as its event source.
					Button button = (Button) event.getSource();
					Stage stage = (Stage) button.getScene().getWindow();
					stage.close();
					try {
						PrincipalController.abrirPrincipal();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case FAILED:
					progressBar.setProgress(0);
					controleBotoes(true);
					// Shows the message prepared by logarAtualizarTask, then selects the key so it
					// can be typed again.
					Util.informationAlert(task.getException().getMessage()).showAndWait();
					tfChaveAutenticacao.requestFocus();
					tfChaveAutenticacao.selectAll();
					System.out.println("failed");
					break;
				// Cancelling comes from closing the window or pressing Cancelar, and both paths
				// end the program with -1.
				case CANCELLED:
					progressBar.setProgress(0);
					System.exit(-1);
					break;
				default:
					break;
				}
			}
		});
		progressBar.progressProperty().bind(task.progressProperty());
		progressBar.progressProperty().unbind();
		Thread thread = new Thread(task);
		// Daemon thread, so a pending task does not keep the JVM alive once the windows are gone.
		thread.setDaemon(true);
		thread.start();

	}

	/**
	 * While input is locked, Limpar is relabelled Cancelar, and handleLimpar then cancels the
	 * task.
	 */
	private void controleBotoes(boolean ativar) {
		tfChaveAutenticacao.setEditable(ativar);
		buttonEntrar.setDisable(!ativar);
		buttonLimpar.setText(ativar?"Limpar":"Cancelar");
	}

	/**
	 * Needs at least three dash-separated parts: 14 characters, a four-digit year, a remessa of up
	 * to two digits and an optional two-digit system. A part of the wrong length becomes an empty
	 * string, whose parseInt throws and makes the result false, e.g. id-21-3 fails; a system part
	 * of the wrong length is ignored, so id-2021-3-123 still passes.
	 */
	private boolean isChaveTesteValida(String chaveTeste) {
		if(chaveTeste == null) {
			return false;
		}
		String [] chaves = chaveTeste.split("-");

		if(chaves == null) {
			return false;
		}else if(chaves.length >= 3){
			String cnpj = chaves[0].length() == 14? chaves[0]:"";
			String exercicio = chaves[1].length() == 4? chaves[1]:"";
			String remessa = chaves[2].length() <= 2? chaves[2]:"";
			String sistema = chaves.length > 3? (chaves[3].length() == 2? chaves[3]:""):"";

			// Local record used only to prove the parts parse; it shadows the static field and is
			// thrown away.
			AdmAutenticacao autenticacao = null;

			try {
				autenticacao = new AdmAutenticacao();
				autenticacao.setExercicio(Integer.parseInt(exercicio));
				autenticacao.setRemessa(Integer.parseInt(remessa));
				if(chaves.length > 3 && !sistema.trim().isEmpty()) {
					autenticacao.setIdSistema(Integer.parseInt(sistema));
				}
			} catch (Exception e) {
				autenticacao = null;
			}

			chaveTeste = chaveTeste.trim();
			return chaves[0].length() == 14 && autenticacao != null;

		}else {
			return false;
		}
	}

	/**
	 * Acts as Cancelar while the task runs; otherwise it clears the key and moves focus back to
	 * the field.
	 */
	@FXML
	public void handleLimpar(ActionEvent event) {
		if ((task != null) && (task.isRunning())) {
			task.cancel();
		} else {
			tfChaveAutenticacao.setText("");
			tfChaveAutenticacao.requestFocus();
		}
	}

	/**
	 * Downloads the files one at a time; the first IOException stops the loop and becomes an
	 * ApplicationException, and files already fetched stay in place.
	 */
	public void baixarArquivosAtualizacao(List<Arquivo> arquivos) throws ApplicationException {

		AtualizacaoService atualizacao = new AtualizacaoService();
		try {
			for (Arquivo arquivo : arquivos) {
				// O jar principal e o executável ficam na raiz; os demais vão para dependency-jars
				if (!"SicapEstado.jar".equals(arquivo.getNome()) && !"SicapAnalisador.exe".equals(arquivo.getNome())) {
					atualizacao.baixarArquivo("dependency-jars/", arquivo.getNome(), arquivo.getUltimaModificacao());
				} else {
					atualizacao.baixarArquivo("", arquivo.getNome(), arquivo.getUltimaModificacao());
				}
			}
		} catch (IOException e) {
			throw new ApplicationException("Não foi possível executar o arquivo de atualização. Entrar em contato com o SICAP Contábil.");
		}

	}

	/**
	 * Counts server files whose name matches a file in temp/dependency-jars or the temp
	 * SicapEstado.jar, removing each match so a repeated server name is not counted twice; true
	 * only when every server file is matched.
	 */
	private boolean verificarArquivosBaixados(List<Arquivo> arquivosServidor) {
		try{
			File diretorioProjeto = new File(System.getProperty("user.dir") + File.separator +  "temp");

			String pathSicapAnalisador_lib = diretorioProjeto + File.separator + "dependency-jars";
			String pathSicapAnalisador = diretorioProjeto + File.separator + "SicapEstado.jar";

			new File(diretorioProjeto +  File.separator + "SicapAnalisador.jar").delete();

			File diretorio = new File(pathSicapAnalisador_lib);

			List<File> arquivosLocal = new ArrayList<>();
			if (diretorio != null && diretorio.exists()) {
				arquivosLocal = new ArrayList<>(Arrays.asList(diretorio.listFiles()));
			}

			File fAnalisador = new File(pathSicapAnalisador);
			if (fAnalisador.exists()) {
				arquivosLocal.add(fAnalisador);
			}

			int cont = 0;

			for(Arquivo arquivo : arquivosServidor){
				for(int i = 0; i < arquivosLocal.size(); i++){
					File file = arquivosLocal.get(i);
					if(arquivo.getNome().equals(file.getName())){
						cont ++;
						arquivosLocal.remove(i);
						break;
					}
				}
			}

			return arquivosServidor.size() == cont;

		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * JSON of the record last stored by logar, read through the static field.
	 */
	public static String convertAdmAutenticacao(){
		Gson gson = new Gson();
		return gson.toJson(autenticacao);
	}

}
