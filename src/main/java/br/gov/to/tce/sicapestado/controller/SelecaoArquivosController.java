package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.sicapestado.application.EncodingLineDetector;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.application.Validation;
import br.gov.to.tce.util.Envio;

import com.jfoenix.controls.JFXButton;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import de.jensd.fx.glyphs.materialicons.MaterialIconView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

public class SelecaoArquivosController implements Initializable, Validation {

    @FXML
    private Label labelUnidadeGestoraIcon;
    @FXML
    private Label labelResponsavelIcon;
    @FXML
    private MaterialIconView iconUnidadeGestora;
    @FXML
    private MaterialIconView iconResponsavel;
    @FXML
    public Label labelUnidadeGestora;
    @FXML
    public Label labelResponsavel;
    @FXML
    public Label labelAno;
    @FXML
    public Label labelRemessa;
    @FXML
    private JFXButton buttonProcurar;
    @FXML
    private JFXButton buttonLimpar;
    @FXML
    public ToggleGroup tipoAnalise;
    @FXML
    public TableView<File> tableView;
    @FXML
    public TableColumn<File, String> tcArquivo;
    @FXML
    private VBox progressBox;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label statusLabel;
    @FXML
    private Label progressPercentageLabel;
    @FXML
    private Label fileNameLabel;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Reanalysis always starts off when the screen opens and is turned on only by the toggle
        // listener below.
        Session.setReanalise(false);
        labelUnidadeGestora.setText(Session.getAdmAutenticacao().getUnidadeGestora().getNome());
        labelResponsavel.setText(Session.getAdmAutenticacao().getUsuario());
        labelAno.setText(Session.getAdmAutenticacao().getExercicio() + "");
        labelRemessa.setText(Session.getAdmAutenticacao().getRemessa() + "");
        // The first toggle is the normal analysis and the second is reanalysis; this default and
        // the listener depend on that order in the group.
        tipoAnalise.selectToggle(tipoAnalise.getToggles().get(0));
        tcArquivo.setCellValueFactory(new PropertyValueFactory<>("name"));
        // Files kept in Session from an earlier visit reappear when the screen is loaded again.
        if (Session.getArquivos() != null) {
            tableView.setItems(FXCollections.observableArrayList(Session.getArquivos()));
        }
        tableView.setPlaceholder(new Label(Util.StringUTF8("Não há arquivos XML's selecionados.")));

        // Every change first re-enables the controls and clears the reanalysis flag, so switching
        // back to the first option undoes an earlier reanalysis lock.
        tipoAnalise.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
                Session.setReanalise(false);
                tableView.setDisable(false);
                buttonProcurar.setDisable(false);
                buttonLimpar.setDisable(false);

                // Reanalysis needs a test key and a remessa already on the server. If either is
                // missing, the selection is pushed back to the first toggle, which fires this
                // listener again and leaves the controls enabled.
                if (tipoAnalise.getToggles().get(1).isSelected()) {
                    if (!Session.isChaveTeste()) {
                        Util.warningAlert("Apenas CHAVES do tipo TESTE podem fazer Reanálise!").show();
                        tipoAnalise.getToggles().get(0).setSelected(true);
                    } else if (!Session.isExisteRemessaAtualNoServidor()) {
                        Util.warningAlert("A remessa " + Session.getAdmAutenticacao().getRemessa() +
                                " NÃO existe no servidor para Reanálise!").show();
                        tipoAnalise.getToggles().get(0).setSelected(true);
                    } else {
                        // Reanalysis uses no local files, so the table and both buttons stay
                        // locked, and validate() then returns true without any check.
                        tableView.setDisable(true);
                        buttonProcurar.setDisable(true);
                        buttonLimpar.setDisable(true);
                        Session.setReanalise(true);
                    }
                }
            }
        });
    }

    /**
     * Método ativado quando o botão 'Procurar' é clicado.
     * Permite ao usuário selecionar um diretório contendo arquivos XML e processa esses arquivos.
     *
     * @param event Evento de ação gerado pelo clique no botão 'Procurar'.
     */
    @FXML
    public void handleProcurar(ActionEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // Starts the chooser in the last folder saved by validate(), but only when that path
        // exists.
        File file = new File(Envio.verUltimaPasta());
        if (file != null && file.exists()) {
            directoryChooser.setInitialDirectory(file);
        }
        File diretorio = directoryChooser.showDialog(stage);

        if (diretorio != null) {
            // The chosen folder is kept because validate() reads InfoRemessa.xml from it and saves
            // it as the last folder.
            Session.setFilePath(diretorio.getAbsolutePath());
            // Only the top level of the folder is listed, and the extension match ignores case, so
            // "A.XML" is kept. listFiles returns null when the path cannot be listed, and
            // requireNonNull turns that into an exception.
            List<File> arquivosSelecionados = new ArrayList<>(Arrays.asList(Objects.requireNonNull(
                    diretorio.listFiles(f -> f.getName().toLowerCase().endsWith(".xml")))));

            if (arquivosSelecionados.isEmpty()) {
                Util.warningAlert("Não existem arquivos do tipo XML nesta pasta.").show();
            } else {
                // SicapAp and SicapContabilEstado get both the line heuristic and the header
                // check; any other system gets only the header check. The flag decides the
                // exercise-specific handling in succeeded().
                if (SicapFactory.getSistema() == SicapFactory.Sistema.SicapAp) {
                    validarEncodeDeArquivo(arquivosSelecionados, false);
                } else if (SicapFactory.getSistema() == SicapFactory.Sistema.SicapContabilEstado) {
                    validarEncodeDeArquivo(arquivosSelecionados, true);
                } else {
                    validarCabecalhoDoArquivoComEncodeInvalido(arquivosSelecionados, false);
                }
            }
        }
    }

    /**
     * Valida a codificação dos arquivos selecionados, procurando linhas com caracteres especiais suspeitos
     * e verificando se o cabeçalho especifica o encoding correto (ISO-8859-1).
     *
     * @param arquivosSelecionados Lista de arquivos a serem validados.
     * @param isEstadual           Indica se o sistema é estadual.
     */
    private void validarEncodeDeArquivo(List<File> arquivosSelecionados, boolean isEstadual) {
        // Queued on the FX thread, so the progress box is shown before the task starts.
        estilizarBarraDeProgresso();
        // Both collections are written from pool threads, hence the synchronized wrappers. The
        // LinkedHashMap keeps files in the order their checks finish, not the order they were
        // listed.
        List<String> arquivosComCabecalhoInvalido = Collections.synchronizedList(new ArrayList<>());
        Map<String, List<Integer>> linhasDefeituosasPorArquivo = Collections.synchronizedMap(new LinkedHashMap<>());

        Task<Void> validationTask = new Task<Void>() {
            @Override
            protected Void call() throws InterruptedException, ExecutionException {
                // One pool thread per processor checks files in parallel, while the task thread
                // only waits for them.
                ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                // Held as a double so doneFiles / totalFiles is not integer division: 3 of 8 files
                // gives 0.375, shown as "Progresso: 37.50%".
                double totalFiles = arquivosSelecionados.size();
                AtomicInteger arquivosProcessados = new AtomicInteger(0);

                Platform.runLater(() -> {
                    buttonProcurar.setDisable(true);
                    buttonLimpar.setDisable(true);
                });
                List<Future<?>> verificacoes = new ArrayList<>();
                for (File arquivo : arquivosSelecionados) {
                    verificacoes.add(executor.submit(() -> {
                        try {
                            List<Integer> linhasDefeituosas = EncodingLineDetector.detectarLinhasSuspeitasPorHeuristica(arquivo);
                            if (!linhasDefeituosas.isEmpty()) {
                                // Keyed by file name, which is unique here because only one folder
                                // level is listed.
                                synchronized (linhasDefeituosasPorArquivo) { // Garantir que seja thread-safe
                                    linhasDefeituosasPorArquivo.put(arquivo.getName(), linhasDefeituosas);
                                }
                            }
                            // Verificar o cabeçalho do arquivo
                            verificarCabecalhoDoArquivo(arquivo, arquivosComCabecalhoInvalido);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } finally {
                            // Runs even when a check throws, so the counter still reaches the
                            // total and the bar ends at 100%.
                            int doneFiles = arquivosProcessados.incrementAndGet();
                            double progresso = doneFiles / totalFiles;
                            // Task forwards progress to the FX thread, where the bound progress
                            // bar reads it, so this can be called from pool threads.
                            updateProgress(progresso, 1);
                            // Labels are changed only on the FX thread. The name shown is the last
                            // file to finish, not a position in the list.
                            Platform.runLater(() -> {
                                fileNameLabel.setText("Arquivo: " + arquivo.getName());
                                progressPercentageLabel.setText(String.format("Progresso: %.2f%%", progresso * 100));
                            });
                        }
                    }));
                }

                executor.shutdown();
                // Waits with no practical limit, so call() returns only after every submitted
                // check has ended and succeeded() sees complete results.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                // A file that could not be read fails the task, so the selection is not accepted.
                for (Future<?> verificacao : verificacoes) {
                    verificacao.get();
                }
                return null;
            }

            @Override
            protected void succeeded() {
                buttonProcurar.setDisable(false);
                buttonLimpar.setDisable(false);
                Platform.runLater(() -> {
                    progressBox.setVisible(false);
                    // Any suspicious line, or any header without ISO-8859-1, counts as a problem.
                    if (!linhasDefeituosasPorArquivo.isEmpty() || !arquivosComCabecalhoInvalido.isEmpty()) {
                        // For the state system, one exercise value rejects the whole selection and
                        // the other keeps it, only warning. Any other exercise leaves the table
                        // and Session unchanged, but the alerts below still show.
                        if (isEstadual) {
                            if (Session.getAdmAutenticacao().getExercicio() == 2025) {
                                // Emptying both the table and the Session list makes validate()
                                // refuse to continue until a folder without problems is chosen.
                                tableView.getItems().clear();
                                if (Session.getArquivos() != null) {
                                    Session.getArquivos().clear();
                                }
                                tableView.setPlaceholder(new Label(Util.StringUTF8("Arquivos XML's com erro de encode, verifique.")));
                            } else if (Session.getAdmAutenticacao().getExercicio() == 2024) {
                                tableView.setItems(FXCollections.observableArrayList(arquivosSelecionados));
                                Session.setArquivos(tableView.getItems());
                            }
                        } else {
                            tableView.getItems().clear();
                            if (Session.getArquivos() != null) {
                                Session.getArquivos().clear();
                            }
                            tableView.setPlaceholder(new Label(Util.StringUTF8("Arquivos XML's com erro de encode, verifique.")));
                        }
                        // Both alerts are shown when both kinds of problem exist; each one returns
                        // without showing anything when its own collection is empty.
                        criarMensagemParaValidacaoDeArquivosComCaracteresEspeciais(linhasDefeituosasPorArquivo, isEstadual);
                        criarMensagemProvisoriaDeCabecalhoInvalido(arquivosComCabecalhoInvalido, isEstadual);
                    } else {
                        tableView.setItems(FXCollections.observableArrayList(arquivosSelecionados));
                        Session.setArquivos(tableView.getItems());
                    }
                });
            }

            @Override
            protected void failed() {
                buttonProcurar.setDisable(false);
                buttonLimpar.setDisable(false);
                Platform.runLater(() -> {
                    progressBox.setVisible(false);
                    handleLimpar(null);
                    Throwable exception = getException();
                    if (exception != null) {
                        exception.printStackTrace();
                        Util.warningAlert("Erro ao carregar arquivos: " + exception.getMessage()).show();
                    }
                });
            }
        };

        // Binding da barra de progresso ao progresso da tarefa
        progressBar.progressProperty().bind(validationTask.progressProperty());

        // Executar a tarefa em uma nova thread
        new Thread(validationTask).start();
    }

    /**
     * Verifica o cabeçalho do arquivo em busca da codificação correta (ISO-8859-1).
     *
     * @param arquivo                  Arquivo a ser verificado.
     * @param arquivoComCabecalhoInvalido Lista de arquivos com cabeçalhos inválidos.
     */
    private void verificarCabecalhoDoArquivo(File arquivo, List<String> arquivoComCabecalhoInvalido) {
        // ISO-8859-1 maps every byte to a character, so reading never fails on decoding, whatever
        // the file's real encoding.
        try (FileInputStream fis = new FileInputStream(arquivo);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
             BufferedReader br = new BufferedReader(isr, 8192)) {
            String linha;
            int numeroDaLinha = 0;
            while ((linha = br.readLine()) != null) {
                numeroDaLinha++;
                // Only the first line is tested, and lowercasing makes the match ignore case. The
                // declaration must use double quotes and no spaces around "=", so
                // encoding='ISO-8859-1' is reported as invalid. An empty file has no first line
                // and is never reported.
                if (numeroDaLinha == 1) { // Verificar apenas a primeira linha
                    linha = linha.toLowerCase();
                    if (!linha.contains("encoding=\"iso-8859-1\"")) {
                        arquivoComCabecalhoInvalido.add(arquivo.getName());
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Both I/O failures become unchecked, so callers running this inside submit lambdas
            // need no checked handling.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Cria e exibe uma mensagem de alerta se houver problemas de validação em arquivos devido a caracteres especiais.
     * A mensagem inclui informações detalhadas sobre as ocorrências e links para mais informações.
     *
     * @param linhasDefeituosasPorArquivo Mapa contendo as linhas defeituosas por arquivo.
     * @param isEstadual Indica se o sistema é estadual.
     */
    private void criarMensagemParaValidacaoDeArquivosComCaracteresEspeciais(Map<String, List<Integer>> linhasDefeituosasPorArquivo, boolean isEstadual) {
        // Verifica se os parâmetros de entrada são válidos
        if (linhasDefeituosasPorArquivo == null || linhasDefeituosasPorArquivo.isEmpty()) {
            return; // Retorna sem fazer nada se não houver dados
        }

        // Lista para armazenar as ocorrências de caracteres especiais
        List<String> ocorrencias = new ArrayList<>();

        // Processa as linhas defeituosas para formatar as ocorrências
        for (Map.Entry<String, List<Integer>> entry : linhasDefeituosasPorArquivo.entrySet()) {
            String nomeArquivo = entry.getKey();
            List<Integer> linhas = entry.getValue();

            // Each file adds one entry per suspicious line, in map order; files with no lines add
            // nothing.
            if (linhas != null && !linhas.isEmpty()) {
                for (Integer linha : linhas) {
                    ocorrencias.add("Arquivo: " + nomeArquivo + ", Linha: " + linha);
                }
            }
        }

        // Se nenhuma ocorrência foi encontrada, retorna sem exibir alerta
        if (ocorrencias.isEmpty()) {
            return;
        }

        // Monta a mensagem de alerta
        StringBuilder mensagem = new StringBuilder();
        mensagem.append("Caracteres especiais detectados, verifique os arquivos e tente novamente!\n\n");

        // Limita a exibição a um máximo de 10 ocorrências
        int totalOcorrencias = ocorrencias.size();
        // At most 10 occurrences go into the text. With 23 occurrences the alert lists 10 and adds
        // "E mais 13 ocorrências...".
        int limite = Math.min(10, totalOcorrencias); // Exibe no máximo 10

        for (int i = 0; i < limite; i++) {
            mensagem.append(ocorrencias.get(i)).append("\n");
        }

        // Informa sobre ocorrências adicionais, se houver
        if (totalOcorrencias > 10) {
            mensagem.append("E mais ").append(totalOcorrencias - 10).append(" ocorrências...\n\n");
        } else {
            mensagem.append("\n");
        }

        // Finaliza a mensagem com informações adicionais
        mensagem.append("É necessário que a codificação dos arquivos estejam em ISO-8859-1.\n\n");

        // Condição para informar sobre regra específica
        if (Session.getAdmAutenticacao().getExercicio() == 2024 && isEstadual) {
            // This note appears only for the state system in the exercise whose files are accepted
            // despite problems.
            mensagem.append("A regra será aplicada definitivamente a partir da 14°remessa de 2024\n");
        }

        // Exibe o alerta com mensagem personalizada
        if (totalOcorrencias > 10) {
            // Above 10 occurrences the full map is passed as well, so the ones left out of the
            // text can still be exported.
            Util.warningAlertWithHyperLinkAndExport(
                    mensagem.toString(),
                    "Saiba mais...",
                    "https://docs.example/sistemas/manuais-e-layout?download=670:encoding-utilizado-nos-arquivos-xml",
                    linhasDefeituosasPorArquivo
            ).show();
        } else {
            Util.warningAlertWithHyperLink(
                    mensagem.toString(),
                    "Saiba mais...",
                    "https://docs.example/sistemas/manuais-e-layout?download=670:encoding-utilizado-nos-arquivos-xml"
            ).show();
        }
    }


    /**
     * Cria e exibe uma mensagem de alerta se houver arquivos com cabeçalhos de codificação inválida.
     * O alerta incluí uma lista dos arquivos afetados e um exemplo de cabeçalho esperado. Se aplicável,
     * inclui uma nota sobre quando a regra será aplicada definitivamente.
     *
     * @param arquivosComCabecalhoInvalido Lista de nomes de arquivos que possuem cabeçalhos inválidos.
     * @param isEstadual Indica se o sistema é estadual.
     */
    private void criarMensagemProvisoriaDeCabecalhoInvalido(List<String> arquivosComCabecalhoInvalido, boolean isEstadual) {
        // Verifica se a lista de arquivos com cabeçalhos inválidos não está vazia
        if (!arquivosComCabecalhoInvalido.isEmpty()) {
            // Constrói a mensagem de alerta
            StringBuilder mensagem = new StringBuilder();
            // Unlike the special-character alert, every invalid file name is listed, with no
            // limit.
            mensagem.append("Foram encontrados arquivos com cabeçalhos fora dos padrões de encoding.\n\n");

            // Adiciona cada arquivo com cabeçalho inválido à mensagem
            for (String nomeArquivo : arquivosComCabecalhoInvalido) {
                mensagem.append(nomeArquivo).append("\n");
            }
            mensagem.append("\n O cabeçalho dos arquivos devem estar da seguinte forma:\n");
            mensagem.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>");

            // Verifica as condições para adicionar informações adicionais
            if (Session.getAdmAutenticacao().getExercicio() == 2024 && isEstadual) {
                mensagem.append("\n A regra será aplicada definitivamente a partir da 14°remessa de 2024\n");
            }

            // Exibe a mensagem de alerta
            Util.warningAlert(mensagem.toString()).show();
        }
    }


    /**
     * Valida o cabeçalho dos arquivos XML selecionados para garantir que a codificação esteja correta.
     * Exibe um alerta se houver problemas de codificação em algum dos arquivos.
     *
     * @param arquivosSelecionados A lista de arquivos a serem validados.
     * @param isEstadual Indica se os arquivos são para o sistema estadual.
     */
    private void validarCabecalhoDoArquivoComEncodeInvalido(List<File> arquivosSelecionados, boolean isEstadual) {
        List<String> arquivosComCabecalhoInvalido = Collections.synchronizedList(new ArrayList<>());
        // Unlike validarEncodeDeArquivo, this runs on the calling thread and blocks until every
        // header has been checked.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Processa cada arquivo para validar o cabeçalho
        List<Future<?>> verificacoes = new ArrayList<>();
        for (File arquivo : arquivosSelecionados) {
            verificacoes.add(executor.submit(() -> {
                verificarCabecalhoDoArquivo(arquivo, arquivosComCabecalhoInvalido);
            }));
        }

        // Finaliza a execução do executor e espera a conclusão das tarefas
        executor.shutdown();
        try {
            // An interruption is only printed, and the method goes on with whatever names were
            // collected.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            for (Future<?> verificacao : verificacoes) {
                verificacao.get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            // A file that could not be read rejects the whole selection.
            e.printStackTrace();
            handleLimpar(null);
            Util.warningAlert("Erro ao carregar arquivos: " + e.getMessage()).show();
            return;
        }

        // Atualiza a interface do usuário após a validação
        buttonProcurar.setDisable(false);
        buttonLimpar.setDisable(false);
        // Any invalid header rejects the whole selection, whatever the system or exercise.
        Platform.runLater(() -> {
            progressBox.setVisible(false);
            if (arquivosComCabecalhoInvalido.isEmpty()) {
                tableView.setItems(FXCollections.observableArrayList(arquivosSelecionados));
                Session.setArquivos(tableView.getItems());
            } else {
                tableView.getItems().clear();
                if (Session.getArquivos() != null) {
                    Session.getArquivos().clear();
                }
                criarMensagemProvisoriaDeCabecalhoInvalido(arquivosComCabecalhoInvalido, isEstadual);
                tableView.setPlaceholder(new Label(Util.StringUTF8("Arquivos XML's com erro de encode, verifique.")));
            }
        });
    }

    /**
     * Estilizar a barra de progresso
     */
    private void estilizarBarraDeProgresso() {
        // The progress box is wrapped in a StackPane that becomes the table placeholder, so it is
        // seen only while the table has no items.
        Platform.runLater(() -> {
            StackPane stackPane = new StackPane();
            stackPane.setPrefSize(tableView.getWidth(), tableView.getHeight());
            progressBox.setMaxSize(600, 300);
            progressBar.setPrefWidth(500);
            progressBar.setPrefHeight(40);
            statusLabel.setStyle("-fx-font-size: 18px;");
            fileNameLabel.setStyle("-fx-font-size: 16px;");
            progressPercentageLabel.setStyle("-fx-font-size: 16px;");
            stackPane.getChildren().add(progressBox);
            StackPane.setAlignment(progressBox, Pos.CENTER);
            tableView.setPlaceholder(stackPane);
            progressBox.setVisible(true);
            statusLabel.setText("Analisando XML's");
            fileNameLabel.setText("");
            progressPercentageLabel.setText("");
        });
    }

    @FXML
    public void handleLimpar(ActionEvent event) {
        // Emptying both lists makes validate() report that no files were selected.
        tableView.getItems().clear();
        if (Session.getArquivos() != null) {
            Session.getArquivos().clear();
        }
    }

    /**
     * Valida as informações de remessa e verifica se os dados do arquivo InfoRemessa.xml
     * são consistentes com os dados de autenticação da sessão.
     *
     * @return Retorna `true` se todas as validações forem bem-sucedidas, `false` caso contrário.
     */
    @Override
    public boolean validate() {
        // Reanalysis skips every check and every folder step.
        if (Session.isReanalise()) {
            return true;
        }

        if (Session.getArquivos() == null || Session.getArquivos().isEmpty()) {
            Util.warningAlert("Os arquivos XML's Não foram selecionados.").show();
            return false;
        }
        // The last folder is saved before InfoRemessa.xml is read, so it is kept even when the
        // checks below fail.
        Envio.salvarUltimaPasta(Session.getFilePath());
        System.out.println(Session.getFilePath() + File.separator + "InfoRemessa.xml");
        InfoRemessa info = lerXMLInfoRemessa(Session.getFilePath() + File.separator + "InfoRemessa.xml");
        if (info == null) {
            Util.warningAlert("Arquivo InfoRemessa.xml não existe.").show();
            return false;
        }

        // The unit id is compared ignoring case against the key; exercise and remessa must be
        // equal numbers.
        if (!info.getIdUnidadeGestora().equalsIgnoreCase(Session.getAdmAutenticacao().getUnidadeGestora().getId())) {
            Util.warningAlert("O Cnpj informado no arquivo InfoRemessa.xml é diferente ao relacionado na chave de autenticação.\n" +
                    " Cnpj (Chave) = " + Session.getAdmAutenticacao().getUnidadeGestora().getId() + "\n" +
                    " Cnpj (InfoRemessa) = " + info.getIdUnidadeGestora()
            ).show();
            return false;
        }

        if (info.getExercicio() != Session.getAdmAutenticacao().getExercicio()) {
            Util.warningAlert("O Exercício informado no arquivo InfoRemessa.xml é diferente ao relacionado na chave de autenticação.\n" +
                    " Exercício (Chave) = " + Session.getAdmAutenticacao().getExercicio() + "\n" +
                    " Exercício (InfoRemessa) = " + info.getExercicio()
            ).show();
            return false;
        }

        if (info.getRemessa() != Session.getAdmAutenticacao().getRemessa()) {
            Util.warningAlert("A Remessa informada no arquivo InfoRemessa.xml é diferente é relacionada na chave de autenticação.\n" +
                    " Remessa (Chave) = " + Session.getAdmAutenticacao().getRemessa() + "\n" +
                    " Remessa (InfoRemessa) = " + info.getRemessa()
            ).show();
            return false;
        }

        //se for reanálise não precisa salvar os arquivos novamente
        if (!Session.isReanalise()) {
            // Folders are created first because salvarArquivosAtuais returns without copying when
            // the remessa folder does not exist.
            criarEstruturasPastas(info.getIdUnidadeGestora(), info.getExercicio());
            if (!salvarArquivosAtuais(info.getIdUnidadeGestora(), info.getExercicio())) {
                return false;
            }
        } else {
            criarEstruturasPastas(info.getIdUnidadeGestora(), info.getExercicio());
        }

        return true;
    }

    /**
     * Salva os arquivos selecionados no diretório correto com base na estrutura de diretórios.
     *
     * @param cnpj    CNPJ da unidade gestora.
     * @param exercicio Exercício a que os arquivos se referem.
     * @return false se a pasta da remessa atual não existir ou se a cópia de um arquivo falhar, true caso contrário.
     */
    private boolean salvarArquivosAtuais(String cnpj, int exercicio) {
        // Define o caminho base da aplicação
        String pastaRaiz = System.getProperty("user.dir");
        // The path is working directory/xml/exercício/cnpj/remessa; for remessa 3 the files go in
        // folder "3" under the CNPJ folder.
        String pastaXml = pastaRaiz + File.separator + "xml";
        String pastaExercicio = pastaXml + File.separator + exercicio;
        String pastaCnpj = pastaExercicio + File.separator + cnpj;
        String pastaRemessa = pastaCnpj + File.separator + Session.getAdmAutenticacao().getRemessa();

        // Verifica se a pasta da remessa existe
        File pasta = new File(pastaRemessa);
        if (!pasta.exists()) {
            System.out.println("Erro ao localizar a pasta da remessa atual");
            Util.warningAlert("Erro ao localizar a pasta da remessa atual.").show();
            return false;
        }


        // Exclui todos os arquivos existentes
        try {
            // This removes the remessa folder itself, not just its contents. A failed delete is
            // only printed, and copying then overwrites same-named files.
            FileUtils.deleteDirectory(pasta);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Salva os novos arquivos
        for (File file : Session.getArquivos()) {
            try {
                // Only the file name is kept, so every file lands directly in the remessa folder.
                // FileUtils.copyFile creates missing parent folders, which recreates the folder
                // deleted above.
                File newFile = new File(pasta + File.separator + file.getName());
                // Usar o método FileUtils.copyFile diretamente
                FileUtils.copyFile(file, newFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Util.warningAlert("Erro ao copiar o arquivo " + file.getName() + ": " + e.getMessage()).show();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Util.warningAlert("Erro ao copiar o arquivo " + file.getName() + ": " + e.getMessage()).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Cria a estrutura de pastas necessária para armazenar os arquivos XML baseados no exercício e no CNPJ.
     * A estrutura inclui pastas para o exercício, CNPJ e números sequenciais de pastas para as remessas.
     *
     * @param cnpj CNPJ da unidade gestora.
     * @param exercicio Exercício a que os arquivos se referem.
     */
    private void criarEstruturasPastas(String cnpj, int exercicio) {
        // Define o caminho base da aplicação
        String pastaRaiz = System.getProperty("user.dir");
        String pastaXml = pastaRaiz + File.separator + "xml";
        // Cria a pasta base 'xml' se ela não existir
        File fxml = new File(pastaXml);
        if (!fxml.exists()) {
            fxml.mkdir();
        }

        // Caminho para a pasta do exercício
        String pastaExercicio = pastaXml + File.separator + exercicio;
        // Cria a pasta do exercício se ela não existir
        File fexrecicio = new File(pastaExercicio);
        if (!fexrecicio.exists()) {
            fexrecicio.mkdir();
        }

        // Caminho para a pasta do CNPJ
        String pastaCnpj = pastaExercicio + File.separator + cnpj;
        // Cria a pasta do CNPJ se ela não existir
        File fcnpj = new File(pastaCnpj);
        if (!fcnpj.exists()) {
            fcnpj.mkdir();
        }

        // Cria pastas para números de 1 a 15
        for (int i = 1; i <= 15; i++) {
            String numeroPasta = pastaCnpj + File.separator + i;
            File fnumero = new File(numeroPasta);
            if (!fnumero.exists()) {
                fnumero.mkdir();
            }
        }
    }

    /**
     * Lê o arquivo XML InfoRemessa.xml e converte seu conteúdo em um objeto InfoRemessa.
     *
     * @param caminho Caminho para o arquivo InfoRemessa.xml.
     * @return Objeto InfoRemessa preenchido com dados do XML, ou null se o arquivo não existir ou ocorrer um erro.
     */
    public InfoRemessa lerXMLInfoRemessa(String caminho) {
        // Dates are read in either pattern. setupDefaultSecurity followed by allowTypes limits
        // deserialization to InfoRemessa, and the alias maps the root element InfoRemessa to that
        // class.
        XStream xstream = new XStream(new StaxDriver());
        xstream.setMode(XStream.NO_REFERENCES);
        String[] formatosData = {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"};
        xstream.registerConverter(new DateConverter("dd/MM/yyyy HH:mm:ss", formatosData));
        xstream.alias("InfoRemessa", InfoRemessa.class);
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[]{InfoRemessa.class});
        File arquivo = new File(caminho);

        // A missing file returns null, and so does any read or parse error, so validate() shows
        // the same "does not exist" alert for both.
        if (!arquivo.exists()) {
            return null;
        }

        ObjectInputStream entrada = null;
        FileInputStream arquivoXML = null;
        InfoRemessa retorno = null;
        try {
            arquivoXML = new FileInputStream(arquivo);
            Reader reader = new InputStreamReader(arquivoXML, StandardCharsets.ISO_8859_1);
            entrada = xstream.createObjectInputStream(reader);
            retorno = (InfoRemessa) entrada.readObject();
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (arquivoXML != null) {
                arquivoXML.close();
                arquivoXML = null;
            }
        } catch (EOFException e) {
            try {
                if (entrada != null) {
                    entrada.close();
                    entrada = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes entrada and the file whichever path was taken above.
        try {
            if (entrada != null) {
                entrada.close();
                entrada = null;
            }
            if (arquivoXML != null) {
                arquivoXML.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            entrada = null;
        }

        return retorno;
    }

    // Métodos de manipulação de eventos do mouse
    @FXML
    void handleMouseClicked(MouseEvent event) {
        // Clicking the unit area returns the user to login.
        LoginController.abrirLogin();
    }

    @FXML
    void handleMouseExited(MouseEvent event) {
        labelUnidadeGestoraIcon.setTextFill(Paint.valueOf("black"));
        iconUnidadeGestora.setFill(Paint.valueOf("black"));
    }

    @FXML
    void handleMouseEntered(MouseEvent event) {
        // Hover highlight for the unit label and icon; handleMouseExited restores black.
        labelUnidadeGestoraIcon.setTextFill(Paint.valueOf(Session.AZUL));
        iconUnidadeGestora.setFill(Paint.valueOf(Session.AZUL));
    }
}
