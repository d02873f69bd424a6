/*
 * Starts the translation server and runs it until Enter is pressed or the process is told to stop.
 * If the config file is missing or incomplete, or `--setup` is given, it first runs a browser
 * setup and then loads the config. For each target language it registers an audio hub, an encoder
 * and a caption hub in three shared concurrent maps. Control-channel actions can add or remove
 * languages from these maps at runtime, while the HTTP server and the scheduled status tasks read
 * them. The capture sink feeds every session through the session manager. Each session's audio
 * goes to its encoder and to server playback, and its transcripts go to the caption hubs. Shutdown
 * closes everything in a fixed order.
 */
package de.landarix.translate;

import de.landarix.AppVersion;
import de.landarix.audio.AudioCaptureService;
import de.landarix.audio.AudioPlaybackService;
import de.landarix.audio.PcmFrame;
import de.landarix.config.AppConfig;
import de.landarix.config.CaptionFixer;
import de.landarix.config.ConfigFileWriter;
import de.landarix.config.HotwordDictionary;
import de.landarix.config.HotwordFileWatcher;
import de.landarix.config.LanguageCatalog;
import de.landarix.config.TranslationProvider;
import de.landarix.distribute.AudioDeviceController;
import de.landarix.distribute.AudioStreamHub;
import de.landarix.distribute.BalanceController;
import de.landarix.distribute.BeamerModeController;
import de.landarix.distribute.BrowserLauncher;
import de.landarix.distribute.CaptionFixesModule;
import de.landarix.distribute.CaptionHub;
import de.landarix.distribute.CaptionLayoutController;
import de.landarix.distribute.CaptionStyleController;
import de.landarix.distribute.CaptionsWindowModule;
import de.landarix.distribute.ControlAccessModule;
import de.landarix.distribute.ControlChannel;
import de.landarix.distribute.ControlModule;
import de.landarix.distribute.ControlSettingsStore;
import de.landarix.distribute.HttpServer;
import de.landarix.distribute.LandingPageUrlController;
import de.landarix.distribute.OpusEncoderProcess;
import de.landarix.distribute.PortChooser;
import de.landarix.distribute.ServerAudioOutputController;
import de.landarix.distribute.ServiceStatusController;
import de.landarix.distribute.SetupModule;
import de.landarix.distribute.SetupServer;
import de.landarix.distribute.SilenceFiller;
import de.landarix.distribute.TargetLanguagesController;
import de.landarix.distribute.TranslationPauseController;
import de.landarix.distribute.TranslationProviderController;
import de.landarix.distribute.UpdateCheckController;
import de.landarix.distribute.WifiQrController;
import de.landarix.record.RecordingService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.LineUnavailableException;

/**
 * Einstiegspunkt für den Beamer-Betrieb: eine Tonquelle, je Zielsprache eine
 * Uebersetzungssitzung mit eigenem {@link OpusEncoderProcess}, {@link AudioStreamHub}
 * und {@link CaptionHub}. Die Sitzungen werden bei Bedarf ueber den
 * {@link SessionDemandController} verbunden.
 */
public final class BeamerPocRunner {
    private static final Logger LOG = Logger.getLogger(BeamerPocRunner.class.getName());
    /**
     * Used by both createEncoder and createSilenceFiller, so filler blocks and translated audio
     * share the same sample rate, channel count and bitrate on /audio/{lang}.
     */
    private static final int OUTPUT_SAMPLE_RATE = 24000;
    private static final int OUTPUT_CHANNELS = 1;
    private static final int MP3_BITRATE_KBPS = 64;
    private static final int DEFAULT_CAPTION_LINES = 2;
    private static final String DEFAULT_CAPTION_FONT_KEY = "sans";
    private static final int DEFAULT_CAPTION_FONT_SIZE_PX = 64;
    /**
     * These state file names are resolved against the config file's directory, so the state files
     * always sit next to the config file in use.
     */
    private static final String CONTROL_STATE_FILE_NAME = "landarix-control-state.json";
    private static final String BALANCE_STATE_FILE_NAME = "landarix-balance.json";
    private static final String SERVER_OUTPUT_STATE_FILE_NAME = "landarix-server-output.json";
    /**
     * Period of the console status line printed by printStatusLine on the monitor executor.
     */
    private static final Duration MONITOR_INTERVAL = Duration.ofSeconds(30);
    /** Abstand der Untertitel-Heartbeats an alle Caption-Hubs. */
    private static final Duration CAPTION_HEARTBEAT_INTERVAL = Duration.ofSeconds(20);
    /** Wie haeufig der Live-Status an control.html gesendet wird. */
    private static final Duration STATUS_BROADCAST_INTERVAL = Duration.ofSeconds(3);
    private static final String DEFAULT_CONFIG_FILE_NAME = "config.yaml";
    /**
     * May appear anywhere in the argument list; every other argument is treated as a config path.
     */
    private static final String SETUP_FLAG = "--setup";

    /**
     * Hauptablauf: Einrichtung (falls noetig) -> Verteilung, bis in der Konsole
     * Enter gedrueckt oder das Programm beendet wird.
     */
    public static void main(String[] args) throws Exception {
        // Example: `--setup a.yaml b.yaml` sets forceSetup, uses a.yaml as the config path and
        // ignores b.yaml with a message.
        boolean forceSetup = false;
        String configArg = null;
        for (String arg : args) {
            if (SETUP_FLAG.equals(arg)) {
                forceSetup = true;
            } else if (configArg == null) {
                configArg = arg;
            } else {
                System.out.println("Unerwartetes Argument wird ignoriert: " + arg);
            }
        }
        // Made absolute so that configPath.getParent() is never null. A bare `config.yaml` would
        // otherwise have no parent, and every resolve below would fail.
        Path configPath = (configArg != null ? Path.of(configArg) : Path.of(DEFAULT_CONFIG_FILE_NAME))
                .toAbsolutePath();

        System.out.println("LandaRix " + AppVersion.current());

        // Ohne vollstaendige config.yaml (oder mit --setup) laeuft zuerst die
        // Einrichtung im Browser, die die Datei schreibt.
        boolean freshSetup = false;
        if (forceSetup || !AppConfig.isComplete(configPath)) {
            // Tries port 80 first and then PortChooser's fallback ports. Startup aborts with an
            // IllegalStateException if none of them is free.
            int setupPort = PortChooser.firstFree(80)
                    .orElseThrow(() -> new IllegalStateException(
                            "Kein freier Port fuer die Einrichtung (probiert: 80, "
                                    + PortChooser.FALLBACKS + ")."));
            // Try-with-resources closes the setup server before the distribution server starts.
            // awaitSaved blocks the main thread until the setup form has written the config file.
            try (SetupServer setup = new SetupServer(configPath,
                    AudioCaptureService::listInputDevices, setupPort)) {
                System.out.println();
                System.out.println("Einrichtung im Browser: " + setup.setupUrl());
                System.out.println("(Oeffnet sich nicht automatisch ein Fenster, die Adresse bitte selbst oeffnen.)");
                BrowserLauncher.openWindows(List.of(setup.setupUrl()));
                setup.awaitSaved();
                Thread.sleep(500);
            }
            freshSetup = true;
            System.out.println("Einrichtung gespeichert - starte LandaRix.");
        }

        // Loaded only after the optional setup, so it reads the file the setup has just written.
        AppConfig config = AppConfig.load(configPath);
        System.out.println("Zielsprachen: " + config.targetLanguages());

        // Nach einer frischen Einrichtung kurz warten, bis der Port wieder frei ist.
        if (freshSetup) {
            // Waits up to 5000 ms for the configured port to become free. If it is still taken,
            // chooseHttpPort below switches to a fallback port instead of failing.
            PortChooser.awaitFree(config.httpPort(), 5_000L);
        }
        int httpPort = chooseHttpPort(config.httpPort());
        // A relative hotwords file name is resolved against the config file's directory, not the
        // working directory.
        Path hotwordsPath = configPath.getParent().resolve(config.translation().hotwordsFile());
        HotwordDictionary hotwords = HotwordDictionary.load(hotwordsPath);
        // The recordings directory is also resolved against the config directory. The service
        // receives the initial target languages here, and later ones are added through
        // addLanguage.
        RecordingService recordingService = new RecordingService(
                configPath.getParent().resolve(config.recordingsDir()),
                config.recordingEnabled(),
                config.targetLanguages(),
                config.sourceLanguage(),
                config.recordingSourceDirName(),
                config.recordingMinFreeSpaceMb());

        ControlSettingsStore controlSettingsStore =
                new ControlSettingsStore(configPath.getParent().resolve(CONTROL_STATE_FILE_NAME));
        // Source language first, then the targets, without duplicates. Saved control state is
        // loaded against this set, which decides which caption languages it may refer to.
        Set<String> validCaptionLanguages = new LinkedHashSet<>();
        validCaptionLanguages.add(config.sourceLanguage());
        validCaptionLanguages.addAll(config.targetLanguages());
        Optional<ControlSettingsStore.SavedState> savedControlState = controlSettingsStore.load(validCaptionLanguages);

        // These three maps are shared and concurrent. The language add/remove actions change them
        // at runtime while the HTTP server, the silence filler and the monitor tasks read them.
        // The caption map additionally holds the source-language hub.
        Map<String, AudioStreamHub> audioHubs = new ConcurrentHashMap<>();
        Map<String, OpusEncoderProcess> encoders = new ConcurrentHashMap<>();
        Map<String, CaptionHub> captionHubs = new ConcurrentHashMap<>();
        // Untertitel in der Quellsprache (Eingangstranskript)
        CaptionHub defaultCaptionHub = new CaptionHub(config.sourceLanguage());
        captionHubs.put(config.sourceLanguage(), defaultCaptionHub);
        // Fills all three maps for every configured target language before any session or server
        // exists.
        buildDistributionInfrastructure(config.targetLanguages(), audioHubs, encoders, captionHubs, recordingService);

        // Filled only after the demand controller is built, because that controller needs the
        // manager, which in turn needs the session factory that reads this reference.
        // createAndWireSession copes with it still being empty.
        AtomicReference<SessionDemandController> demandControllerRef = new AtomicReference<>();
        ControlChannel controlChannel = new ControlChannel();
        // Anbieter-/Stimmenwahl je Sprache: Startwerte aus der Konfiguration,
        // darueber die gespeicherten Aenderungen aus control.html
        Map<String, TranslationProviderController.Choice> initialChoices = new LinkedHashMap<>();
        // Starts from the configured provider and voice per language. putAll then lets saved
        // choices from control.html replace those defaults.
        for (String lang : config.targetLanguages()) {
            initialChoices.put(lang, new TranslationProviderController.Choice(
                    config.providerFor(lang), config.translation().qwenVoice()));
        }
        initialChoices.putAll(controlSettingsStore.loadTranslationChoices());
        // Whether a qwenApiKey is configured is passed on as a boolean flag, together with the
        // languages configured as text-only.
        TranslationProviderController providerController = new TranslationProviderController(
                controlChannel, controlSettingsStore, config.targetLanguages(), initialChoices,
                Set.copyOf(config.translation().qwenTextOnlyLanguages()),
                config.translation().qwenApiKey() != null,
                config.translation().qwenVoice());
        TranslationPauseController pauseController = new TranslationPauseController(controlChannel);
        UpdateCheckController updateCheck = new UpdateCheckController(controlChannel,
                AppVersion.current(), updateCheckUrl(configPath));
        BalanceController balanceController =
                new BalanceController(controlChannel, configPath.getParent().resolve(BALANCE_STATE_FILE_NAME));

        // Server-Tonausgabe: Vorbelegung aus der config.yaml; die Sprachliste wird
        // spaet ueber targetLanguagesRef gebunden
        AtomicReference<TargetLanguagesController> targetLanguagesRef = new AtomicReference<>();
        // Each player wraps an AudioPlaybackService on the chosen device. The language list is
        // supplied lazily: until the target-languages controller exists it is the configured list,
        // and afterwards it is that controller's live list.
        ServerAudioOutputController serverOutputController = new ServerAudioOutputController(controlChannel,
                configPath.getParent().resolve(SERVER_OUTPUT_STATE_FILE_NAME),
                (device, lang) -> {
                    AudioPlaybackService playback =
                            new AudioPlaybackService(device, "server-output-" + lang);
                    return new ServerAudioOutputController.Player() {
                        @Override
                        public void write(byte[] pcm24kMono) {
                            playback.write(pcm24kMono);
                        }

                        @Override
                        public void close() {
                            playback.close();
                        }
                    };
                },
                AudioPlaybackService::listOutputDevices,
                () -> targetLanguagesRef.get() == null
                        ? config.targetLanguages() : targetLanguagesRef.get().languages(),
                readServerOutputDefaults(configPath));
        // Runs before the target-languages controller is created, so the players are opened for
        // the configured languages.
        serverOutputController.openAll();

        // voiceFor is passed as a method reference, so each session the factory creates picks up
        // the voice chosen at that moment.
        TranslationSessionFactory sessionFactory = new TranslationSessionFactory(
                config, hotwords, providerController::voiceFor);
        // Prints one line per language, e.g. `  de: <provider name>, 12 Woerterbuch-Eintraege`.
        // The dictionary part is left out when that language has no phrases.
        for (String lang : config.targetLanguages()) {
            System.out.println("  " + lang + ": " + providerController.providerFor(lang).configName()
                    + (hotwords.phrasesFor(lang).isEmpty()
                            ? ""
                            : ", " + hotwords.phrasesFor(lang).size() + " Woerterbuch-Eintraege"));
        }

        // The manager creates every session through createAndWireSession, including rebuilds, so
        // new sessions are always wired to the current encoder and caption hub maps.
        TranslationSessionManager manager = new TranslationSessionManager(config,
                lang -> createAndWireSession(lang, sessionFactory, providerController, encoders, captionHubs,
                        defaultCaptionHub, demandControllerRef, recordingService, serverOutputController));
        // A provider change rebuilds the whole session, while a voice change only renews the
        // connection. Sessions that are not ResilientTranslationSession are left as they are on
        // renew.
        providerController.setSessionActions(new TranslationProviderController.SessionActions() {
            @Override
            public void rebuild(String lang) {
                manager.rebuild(lang);
            }

            @Override
            public void renew(String lang) {
                if (!(manager.session(lang) instanceof ResilientTranslationSession session)) {
                    return;
                }
                session.renewConnection("Stimme in control.html geaendert");
            }
        });
        BeamerModeController beamerModeController = new BeamerModeController(controlChannel);
        LandingPageUrlController landingPageUrlController =
                new LandingPageUrlController(controlChannel, httpPort, null);
        // The saved layout is used only if it is present and not empty; otherwise the captions
        // show just the source language.
        List<String> defaultCaptionLayout = savedControlState
                .map(ControlSettingsStore.SavedState::captionLayout)
                .filter(layout -> layout != null && !layout.isEmpty())
                .orElseGet(() -> List.of(config.sourceLanguage()));
        CaptionLayoutController captionLayoutController =
                new CaptionLayoutController(controlChannel, defaultCaptionLayout);
        // Without saved state, captions use the defaults of 2 lines, font key "sans" and 64 px.
        CaptionStyleController.Style defaultCaptionStyle = savedControlState
                .map(ControlSettingsStore.SavedState::captionStyle)
                .orElse(new CaptionStyleController.Style(
                        DEFAULT_CAPTION_LINES,
                        DEFAULT_CAPTION_FONT_KEY,
                        DEFAULT_CAPTION_FONT_SIZE_PX));
        CaptionStyleController captionStyleController =
                new CaptionStyleController(controlChannel, defaultCaptionStyle);

        // A saved device overrides the config only if it is non-null. A saved blank string means
        // the system default, i.e. null. Example: config "USB" and saved "" give null; config
        // "USB" and no saved device give "USB".
        String initialAudioDevice = config.audioDevice();
        if (savedControlState.isPresent() && savedControlState.get().audioDevice() != null) {
            String savedAudioDevice = savedControlState.get().audioDevice();
            initialAudioDevice = savedAudioDevice.isBlank() ? null : savedAudioDevice;
        }
        // Runs on the capture thread for every frame. The first-frame notice and the input
        // recording happen even while paused; only feeding the sessions stops.
        Consumer<PcmFrame> audioSink = frame -> {
            beamerModeController.onFirstAudioFrame();
            recordingService.recordInputAudio(frame);
            if (pauseController.isPaused()) {
                return; // "Uebersetzung pausieren" (control.html): keine Einspeisung
            }
            manager.submitAll(frame);
        };
        // Also serves as the lock that serializes device switches against closing the capture at
        // shutdown.
        AtomicReference<AudioCaptureService> captureRef = new AtomicReference<>();
        // Set under the captureRef lock when the capture is closed at shutdown; a switch after
        // that opens no new capture and is refused.
        AtomicBoolean captureEnded = new AtomicBoolean();
        AtomicReference<String> activeAudioDeviceRef = new AtomicReference<>(initialAudioDevice);
        // Device switch: the new capture is started before the old one is swapped out and closed.
        // If starting fails, the new capture is closed, the exception goes back to the controller,
        // and the old device keeps running.
        AudioDeviceController audioDeviceController = new AudioDeviceController(controlChannel,
                deviceName -> {
                    synchronized (captureRef) {
                        if (captureEnded.get()) {
                            throw new IllegalStateException("Aufnahme beendet - LandaRix wird geschlossen.");
                        }
                        // null, leer und nur Leerzeichen gelten als dasselbe Geraet (System-Standard)
                        if (captureRef.get() != null
                                && Objects.equals(normalizeAudioDeviceForComparison(deviceName),
                                                  normalizeAudioDeviceForComparison(activeAudioDeviceRef.get()))) {
                            return; // gleiches Geraet -> keine Neuoeffnung
                        }
                        AudioCaptureService fresh = new AudioCaptureService(deviceName, audioSink);
                        try {
                            fresh.start();
                        } catch (RuntimeException e) {
                            closeQuietly(List.of(fresh));
                            throw e;
                        }
                        // Swapped before the old capture is closed, so the sink is never left
                        // without an open capture.
                        AudioCaptureService old = captureRef.getAndSet(fresh);
                        activeAudioDeviceRef.set(deviceName);
                        if (old != null) {
                            old.close();
                        }
                    }
                },
                initialAudioDevice);
        ServiceStatusController serviceStatusController = new ServiceStatusController(controlChannel);

        // Rate baselines for publishStatusSnapshot. Only the single monitor thread touches them,
        // so a plain HashMap is used.
        Map<String, long[]> previousByteTotals = new HashMap<>();
        // Gets live views of the hub maps and the pause flag, and asks the server output
        // controller for its demand. Its scheduled task decides which languages get a connected
        // session.
        SessionDemandController demandController = new SessionDemandController(
                manager, audioHubs, captionHubs, pauseController::isPaused,
                serverOutputController::demand);
        demandControllerRef.set(demandController);
        // Accepted language-list changes are written back to the config file through
        // ConfigFileWriter.
        TargetLanguagesController targetLanguagesController = new TargetLanguagesController(
                controlChannel,
                config.targetLanguages(),
                config.sourceLanguage(),
                config.translation().qwenApiKey() != null,
                targetLanguages -> ConfigFileWriter.writeTargetLanguages(configPath, targetLanguages));
        // From here on, the server output's language supplier returns this controller's live list
        // instead of the configured one.
        targetLanguagesRef.set(targetLanguagesController);
        targetLanguagesController.setLanguageActions(new TargetLanguagesController.LanguageActions() {
            @Override
            public void add(String lang) throws IOException {
                AudioStreamHub audioHub = new AudioStreamHub(lang);
                // An IOException here is thrown before anything has been registered, so nothing
                // has to be undone.
                OpusEncoderProcess encoder = createEncoder(lang, audioHub, recordingService);
                encoders.put(lang, encoder);
                captionHubs.put(lang, new CaptionHub(lang));
                // A RuntimeException from any step undoes the encoder, caption hub and provider
                // choice, closes the encoder, and is then rethrown to the controller.
                try {
                    recordingService.addLanguage(lang);
                    // Sprachen, die Gemini nicht unterstuetzt, laufen ueber Qwen
                    TranslationProvider provider = LanguageCatalog.geminiSupports(lang)
                            ? config.providerFor(lang) : TranslationProvider.QWEN;
                    providerController.addLanguage(lang,
                            new TranslationProviderController.Choice(provider, config.translation().qwenVoice()),
                            config.qwenTextOnly(lang));
                    manager.addLanguage(lang);
                } catch (RuntimeException e) {
                    // bereits angelegte Teile wieder entfernen
                    encoders.remove(lang);
                    captionHubs.remove(lang);
                    providerController.removeLanguage(lang);
                    closeQuietly(List.of(encoder));
                    throw e;
                }
                // Audio-Hub erst eintragen, wenn alles andere steht
                audioHubs.put(lang, audioHub);
            }

            @Override
            public void remove(String lang) {
                AudioStreamHub audioHub = audioHubs.remove(lang);
                if (audioHub != null) {
                    audioHub.close();
                }
                CaptionHub captionHub = captionHubs.remove(lang);
                if (captionHub != null) {
                    captionHub.closeAllClients();
                }
                manager.removeLanguage(lang);
                // Closed after manager.removeLanguage, so the removed session no longer writes
                // into it.
                OpusEncoderProcess encoder = encoders.remove(lang);
                if (encoder != null) {
                    closeQuietly(List.of(encoder));
                }
                providerController.removeLanguage(lang);
                serverOutputController.removeLanguage(lang);
                // entfernte Sprache auch aus dem Untertitel-Layout nehmen
                dropFromCaptionLayout(lang, config.sourceLanguage(), captionLayoutController,
                        captionStyleController, audioDeviceController, controlSettingsStore);
            }
        });
        // Null when the silence block could not be encoded; it is then simply never scheduled.
        SilenceFiller silenceFiller = createSilenceFiller(audioHubs);
        HttpServer server = null;
        // A single thread runs the hotword watcher, both status tasks, the demand controller and
        // the silence filler, so a slow task delays the others.
        ScheduledExecutorService monitorExecutor = Executors.newSingleThreadScheduledExecutor();
        // Heartbeats get their own daemon thread, so a busy monitor thread cannot hold them up and
        // the thread does not keep the JVM alive.
        ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "caption-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // After a dictionary change, only sessions using the QWEN provider are renewed, and only
        // if they are ResilientTranslationSession.
        HotwordFileWatcher hotwordsWatcher = new HotwordFileWatcher(hotwordsPath, hotwords, changedLangs -> {
            for (String lang : changedLangs) {
                if (providerController.providerFor(lang) != TranslationProvider.QWEN) {
                    continue;
                }
                if (manager.session(lang) instanceof ResilientTranslationSession session) {
                    session.renewConnection("Woerterbuch geaendert");
                }
            }
        });
        hotwordsWatcher.scheduleOn(monitorExecutor);
        // Recorded transcripts pass through the same per-language caption fixes as the dictionary
        // defines, looked up on every call, so fixes changed later also apply.
        recordingService.setTranscriptFixer((lang, text) -> CaptionFixer.apply(hotwords.captionFixesFor(lang), text));

        // The callback aborts the encoders and the recording instead of closing them, for the case
        // where ShutdownSignal ends the run itself. try-with-resources releases the signal after
        // the inner finally has run.
        try (ShutdownSignal shutdown = new ShutdownSignal(() -> {
            encoders.values().forEach(OpusEncoderProcess::abort);
            recordingService.abort();
        })) {
            try {
                System.out.println("Bereit - Uebersetzungssitzungen werden bei Bedarf verbunden "
                        + "(2026-08-03, siehe SessionDemandController): der erste Zuhoerer/Zuschauer je Sprache wartet "
                        + "auf den vollen Verbindungsaufbau (im ungluecklichsten Fall bis zu ~60s Cold-Start).");
                // Candidates in order: the initial device (saved or configured), the configured
                // device, then the system default. Example: initial "USB" and config "USB" try
                // "USB" once and then the default.
                InitialCapture<AudioCaptureService> initialCapture = openInitialAudioCapture(
                        List.of(Optional.ofNullable(initialAudioDevice),
                                Optional.ofNullable(config.audioDevice()),
                                Optional.empty()),
                        audioSink);
                // Null if the system default was opened or no device could be opened.
                activeAudioDeviceRef.set(initialCapture.deviceName());
                // Geraeteauswahl auf das tatsaechlich geoeffnete Geraet setzen
                audioDeviceController.resetDevice(initialCapture.deviceName());
                // May be null, in which case the server runs without capture until a device is
                // chosen in control.html.
                captureRef.set(initialCapture.capture());
                WifiQrController wifiQr = WifiQrController.forConfig(controlChannel, configPath);
                // The server reads the same live maps that the language actions change, so
                // languages added later become reachable without a restart.
                server = new HttpServer(httpPort,
                        audioHubs,
                        captionHubs,
                        beamerModeController,
                        captionLayoutController,
                        captionStyleController,
                        audioDeviceController,
                        controlChannel,
                        controlSettingsStore,
                        serviceStatusController,
                        landingPageUrlController,
                        List.<ControlModule>of(ControlAccessModule.forConfig(configPath),
                                targetLanguagesController,
                                providerController,
                                new CaptionFixesModule(hotwords),
                                pauseController,
                                balanceController,
                                serverOutputController,
                                updateCheck,
                                new CaptionsWindowModule(httpPort),
                                wifiQr,
                                new SetupModule(configPath,
                                        AudioCaptureService::listInputDevices,
                                        httpPort, false, null, wifiQr::update)),
                        targetLanguagesController::languages);
                printUrls(landingPageUrlController);
                openBrowserWindows(configPath, httpPort, freshSetup);
                if (updateCheckEnabled(configPath)) {
                    updateCheck.start();
                }
                // The first run comes one full interval after start, both here and for the tasks
                // below.
                monitorExecutor.scheduleAtFixedRate(
                        () -> printStatusLine(manager, audioHubs, encoders, recordingService),
                        MONITOR_INTERVAL.toMillis(), MONITOR_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
                monitorExecutor.scheduleAtFixedRate(
                        () -> publishStatusSnapshot(manager, audioHubs, encoders, captionHubs,
                                serviceStatusController, captureRef, activeAudioDeviceRef, controlChannel,
                                previousByteTotals, STATUS_BROADCAST_INTERVAL.toSeconds(), recordingService,
                                hotwordsWatcher, providerController, balanceController, pauseController),
                        STATUS_BROADCAST_INTERVAL.toMillis(), STATUS_BROADCAST_INTERVAL.toMillis(),
                        TimeUnit.MILLISECONDS);
                demandController.scheduleOn(monitorExecutor);
                // The exception is caught inside the task because a ScheduledExecutorService
                // cancels all further runs of a periodic task once it throws.
                heartbeatExecutor.scheduleAtFixedRate(
                        () -> {
                            try {
                                for (CaptionHub hub : captionHubs.values()) {
                                    hub.sendHeartbeat();
                                }
                            } catch (RuntimeException e) {
                                LOG.log(Level.WARNING, "Untertitel-Heartbeat fehlgeschlagen", e);
                            }
                        },
                        CAPTION_HEARTBEAT_INTERVAL.toMillis(),
                        CAPTION_HEARTBEAT_INTERVAL.toMillis(),
                        TimeUnit.MILLISECONDS);

                if (silenceFiller != null) {
                    silenceFiller.scheduleOn(monitorExecutor);
                }

                System.out.println("Verteilung + Untertitel laufen - Enter druecken, um zu beenden.");
                // Blocks until Enter on System.in or until the shutdown signal fires.
                shutdown.await(System.in);

                // Stops the monitor tasks first, so the demand controller and the status tasks no
                // longer touch sessions while capture closes and the streams end.
                monitorExecutor.shutdownNow();

                // Holds the same lock as the device switch, so a switch running at this moment
                // cannot put a fresh capture in place after this close, and captureEnded keeps
                // later switches from doing so.
                synchronized (captureRef) {
                    captureEnded.set(true);
                    AudioCaptureService current = captureRef.get();
                    if (current != null) {
                        current.close();
                    }
                }
                System.out.println("Aufnahme beendet, signalisiere audioStreamEnd an alle Sessions.");
                // Sent after the capture is closed, so no more input frames follow the end signal.
                // The 5 s sleep gives the sessions time to deliver their last output.
                signalAudioStreamEndAll(manager);
                System.out.println("Warte 5s auf abschliessende Server-Antworten...");
                Thread.sleep(5_000);
            } finally {
                // Repeated here because an exception above may have skipped the earlier
                // shutdownNow; calling it a second time does no harm.
                monitorExecutor.shutdownNow();
                heartbeatExecutor.shutdownNow();
                if (server != null) {
                    closeQuietly(List.of(server));
                }
                // Each is closed on its own try, so one failing close does not stop the rest of
                // the cleanup.
                closeQuietly(List.of(serviceStatusController, captionStyleController, captionLayoutController,
                        audioDeviceController, landingPageUrlController, beamerModeController));
                serverOutputController.closeAll();
                balanceController.flush();
                updateCheck.stop();
                // Clears the reference and closes the capture it held, so this also runs when an
                // exception skipped the synchronized block above.
                AudioCaptureService remainingCapture = captureRef.getAndSet(null);
                if (remainingCapture != null) {
                    closeQuietly(List.of(remainingCapture));
                }
                // Printed before the manager is closed, while the session stats can still be read.
                printReport(manager);
                closeQuietly(List.of(manager));
                // Encoders close after the manager, so no session is still writing into them; the
                // audio hubs close after the encoders, which publish into them.
                closeQuietly(encoders.values());
                closeQuietly(audioHubs.values());
                closeQuietly(List.of(recordingService));
            }
        }
    }

    /**
     * Vorbelegung der Server-Tonausgabe aus dem Abschnitt {@code serverAudioOutput}
     * der config.yaml. Ist er nicht lesbar oder keine Map, bleibt die Vorbelegung leer.
     */
    static Map<String, String> readServerOutputDefaults(Path configPath) {
        // Null keys are skipped, keys and values are trimmed, and a null value becomes "".
        // Example: { " de ": " Speakers ", "fr": null } gives {de=Speakers, fr=""}. If the section
        // is missing or not a map, the result is an empty immutable map.
        try {
            Object raw = AppConfig.readRaw(configPath).get("serverAudioOutput");
            if (raw instanceof Map<?, ?> map) {
                Map<String, String> result = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getKey() != null) {
                        result.put(String.valueOf(entry.getKey()).trim(),
                                entry.getValue() == null ? "" : String.valueOf(entry.getValue()).trim());
                    }
                }
                return result;
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "serverAudioOutput in der config.yaml nicht lesbar - "
                    + "keine Tonausgabe auf dem Server", e);
        }
        return Map.of();
    }

    /** Port für den HTTP-Server: der konfigurierte, sonst ein freier Ausweichport mit Warnung. */
    private static int chooseHttpPort(int configured) {
        // Only the first fallback found is used; the config file is not changed, so the next start
        // tries the configured port again.
        if (PortChooser.isFree(configured)) {
            return configured;
        }
        int alternative = PortChooser.firstFree(configured)
                .orElseThrow(() -> new IllegalStateException("Port " + configured
                        + " ist belegt und keiner der Ausweich-Ports " + PortChooser.FALLBACKS + " ist frei."));
        System.out.println("ACHTUNG: Port " + configured + " ist belegt (anderes Programm) - "
                + "LandaRix laeuft diesmal auf Port " + alternative + ". "
                + "Dauerhaft aendern: httpPort in der config.yaml.");
        return alternative;
    }

    /**
     * {@code updateCheck} in der config.yaml: ohne Eintrag oder bei Lesefehlern
     * eingeschaltet.
     */
    private static boolean updateCheckEnabled(Path configPath) {
        try {
            Object setting = AppConfig.readRaw(configPath).get("updateCheck");
            // A missing key means enabled. Any other value goes through Boolean.parseBoolean, so
            // only "true" (in any case) enables: "yes" or "1" disable the check.
            return setting == null || Boolean.parseBoolean(String.valueOf(setting));
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /**
     * {@code updateCheckUrl} in der config.yaml: ohne Eintrag oder bei Lesefehlern
     * {@link UpdateCheckController#DEFAULT_URL}.
     */
    private static String updateCheckUrl(Path configPath) {
        try {
            Object setting = AppConfig.readRaw(configPath).get("updateCheckUrl");
            return setting == null ? UpdateCheckController.DEFAULT_URL : String.valueOf(setting).trim();
        } catch (IOException | RuntimeException e) {
            return UpdateCheckController.DEFAULT_URL;
        }
    }

    /**
     * Oeffnet control.html im Browser auf diesem Rechner. Standard: nur unter Windows;
     * abschaltbar/erzwingbar ueber den Schluessel {@code openBrowser} in der config.yaml.
     * Nach einer frischen Einrichtung wird kein Fenster geoeffnet.
     */
    private static void openBrowserWindows(Path configPath, int port, boolean freshSetup) {
        // The platform default is overridden only by an explicit openBrowser value; a read error
        // keeps the default.
        boolean open = BrowserLauncher.isWindows();
        try {
            Object setting = AppConfig.readRaw(configPath).get("openBrowser");
            if (setting != null) {
                open = Boolean.parseBoolean(String.valueOf(setting));
            }
        } catch (IOException | RuntimeException e) {
            // nicht lesbar: Standard beibehalten
        }
        if (!open) {
            return;
        }
        String base = "http://localhost" + (port == 80 ? "" : ":" + port);
        // After a fresh setup no control window is opened, even when opening is enabled.
        if (freshSetup) {
            return;
        }

        List<String> urls = List.of(
                base + "/control.html");
        // Hintergrund-Thread: der Start darf nicht auf den Browser warten.
        Thread opener = new Thread(() -> BrowserLauncher.openWindows(urls),
                "browser-launcher");
        opener.setDaemon(true);
        opener.start();
    }

    /** Geoeffnete Tonquelle und der zugehoerige Geraetename (null = System-Standard). */
    record InitialCapture<T>(T capture, String deviceName) {
    }

    /** Oeffnet die Tonquelle fuer einen Geraetenamen oder wirft. */
    @FunctionalInterface
    interface CaptureOpener<T> {
        /**
         * Throwing LineUnavailableException or a RuntimeException tells openFirstWorkingDevice to
         * move on to the next candidate.
         */
        T open(String deviceName) throws LineUnavailableException;
    }

    /** Oeffnet die erste nutzbare reale Tonquelle aus den Kandidaten (siehe {@link #openFirstWorkingDevice}). */
    static InitialCapture<AudioCaptureService> openInitialAudioCapture(
            List<Optional<String>> candidates, Consumer<PcmFrame> sink) {
        // If start throws, the half-opened capture is closed before the exception moves the search
        // to the next candidate.
        return openFirstWorkingDevice(candidates, name -> {
            AudioCaptureService capture = new AudioCaptureService(name, sink);
            try {
                capture.start();
                return capture;
            } catch (RuntimeException e) {
                closeQuietly(List.of(capture));
                throw e;
            }
        });
    }

    /**
     * Probiert die Kandidaten der Reihe nach und liefert die erste nutzbare Tonquelle.
     * Kandidaten, die auf dasselbe Geraet zeigen, werden nur einmal probiert. Ist keine
     * nutzbar, startet der Server ohne Aufnahme ({@code InitialCapture(null, null)}).
     */
    static <T> InitialCapture<T> openFirstWorkingDevice(
            List<Optional<String>> candidates, CaptureOpener<T> opener) {
        // Duplicates are found by label, and null, empty and blank names all get the same label.
        // Example: [" ", empty, "Mic", "Mic"] tries the system default once and "Mic" once. On
        // success, one warning lists the candidates that failed before.
        List<String> tried = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Optional<String> candidate : candidates) {
            String deviceName = normalizeAudioDeviceForComparison(candidate.orElse(null));
            String label = deviceName == null ? "(System-Standard)" : deviceName;
            if (!seen.add(label)) {
                continue;
            }
            try {
                T capture = opener.open(deviceName);
                if (!tried.isEmpty()) {
                    LOG.warning(() -> "Audiogeraet " + tried
                            + " nicht nutzbar - Aufnahme laeuft jetzt ueber '" + label
                            + "'. In control.html laesst sich ein anderes Geraet waehlen.");
                }
                // The returned name is the normalized one, so a blank candidate shows up as null,
                // i.e. the system default.
                return new InitialCapture<>(capture, deviceName);
            } catch (LineUnavailableException | RuntimeException e) {
                // naechsten Kandidaten probieren
                tried.add(label);
                LOG.warning(() -> "Audiogeraet '" + label + "' konnte nicht geoeffnet werden: " + e);
            }
        }
        // Nothing could be opened: the server still starts, and the list of available devices is
        // added to the log to help pick one.
        LOG.severe(() -> "Kein Audiogeraet nutzbar (probiert: " + tried + ") - der Server startet "
                + "OHNE Aufnahme. Bitte in control.html ein Geraet waehlen. Verfuegbar: "
                + safeListInputDevices());
        return new InitialCapture<>(null, null);
    }

    /**
     * Used only in the failure log, so an error while listing devices cannot turn a logged failure
     * into a crash; it just shows an empty list.
     */
    private static List<String> safeListInputDevices() {
        try {
            return AudioCaptureService.listInputDevices();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** null, leer und nur Leerzeichen werden einheitlich zu null (System-Standard). */
    private static String normalizeAudioDeviceForComparison(String device) {
        // Example: null, "" and "  " all give null, while " Mic " stays as it is (it is not
        // trimmed).
        return device == null || device.isBlank() ? null : device;
    }

    private static void buildDistributionInfrastructure(
            List<String> targetLanguages,
            Map<String, AudioStreamHub> audioHubs,
            Map<String, OpusEncoderProcess> encoders,
            Map<String, CaptionHub> captionHubs,
            RecordingService recordingService) throws IOException {
        // The audio hub is created before the encoder, because the encoder's callback publishes
        // into it. An IOException stops startup and leaves the maps only partly filled.
        for (String lang : targetLanguages) {
            AudioStreamHub audioHub = new AudioStreamHub(lang);
            audioHubs.put(lang, audioHub);
            encoders.put(lang, createEncoder(lang, audioHub, recordingService));
            captionHubs.put(lang, new CaptionHub(lang));
        }
    }

    private static OpusEncoderProcess createEncoder(String lang, AudioStreamHub audioHub,
                                                    RecordingService recordingService) throws IOException {
        // jedes fertige MP3-Stueck geht an die Zuhoerer (audioHub)
        // und in den Mitschnitt (recordingService)
        return new OpusEncoderProcess(lang, OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS, MP3_BITRATE_KBPS,
                mp3 -> {
                    audioHub.publish(mp3);
                    recordingService.recordOutputAudio(lang, mp3);
                });
    }

    /**
     * Entfernt eine Sprache aus dem Untertitel-Layout, falls sie darin steht, und
     * speichert das geaenderte Layout.
     */
    static void dropFromCaptionLayout(String lang, String sourceLanguage,
                                       CaptionLayoutController captionLayoutController,
                                       CaptionStyleController captionStyleController,
                                       AudioDeviceController audioDeviceController,
                                       ControlSettingsStore controlSettingsStore) {
        // Does nothing if the language is not in the layout. Example: [en, de] without de becomes
        // [en]; [de] without de becomes [source language]. The save stores the current style and a
        // blank device as "".
        List<String> layout = captionLayoutController.languages();
        if (layout.contains(lang)) {
            List<String> remaining = layout.stream().filter(l -> !l.equals(lang)).toList();
            // leeres Layout: auf die Quellsprache zurueckfallen
            List<String> updated = remaining.isEmpty() ? List.of(sourceLanguage) : remaining;
            captionLayoutController.setLanguages(updated);
            String device = audioDeviceController.device();
            controlSettingsStore.save(updated, captionStyleController.style(),
                    device == null || device.isBlank() ? "" : device);
        }
    }

    /**
     * Fuellt Sprechpausen in /audio/{lang} mit Stille-MP3; liefert null, wenn der
     * Stille-Block nicht encodiert werden konnte.
     */
    private static SilenceFiller createSilenceFiller(Map<String, AudioStreamHub> audioHubs) {
        // Renders one silence block up front, with the same output format as the encoders, and
        // lets the filler reuse it for every language.
        try {
            byte[] silenceBlock = SilenceFiller.renderSilenceBlock(OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS,
                    MP3_BITRATE_KBPS, SilenceFiller.BLOCK_LENGTH);
            return new SilenceFiller(audioHubs, silenceBlock, MP3_BITRATE_KBPS);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Stille-Block konnte nicht encodiert werden - /audio/{lang} "
                    + "laeuft ohne Dauerstrom weiter (Hardware-Empfaenger mit Ton-Watchdog koennen "
                    + "dann in Sprechpausen die Verbindung verlieren).", e);
            return null;
        }
    }

    private static TranslationSession createAndWireSession(String lang,
                                                           TranslationSessionFactory sessionFactory,
                                                           TranslationProviderController providerController,
                                                           Map<String, OpusEncoderProcess> encoders,
                                                           Map<String, CaptionHub> captionHubs,
                                                           CaptionHub defaultCaptionHub,
                                                           AtomicReference<SessionDemandController> demandControllerRef,
                                                           RecordingService recordingService,
                                                           ServerAudioOutputController serverOutput) {
        // The encoder and caption hub are looked up once, when the session is created. Callers
        // must therefore register both before the manager creates a session for lang.
        TranslationSession session = sessionFactory.create(lang, providerController.providerFor(lang));
        OpusEncoderProcess encoder = encoders.get(lang);
        CaptionHub outputCaptionHub = captionHubs.get(lang);
        // An encoding error is only reported, and the PCM still goes to server playback, so local
        // output continues when the encoder fails.
        session.onAudio(pcm -> {
            try {
                encoder.write(pcm);
            } catch (IOException e) {
                System.err.println("Fehler beim Encodieren fuer " + lang + ": " + e.getMessage());
            }
            serverOutput.accept(lang, pcm);
        });
        // Every session transcribes the same input. Only the session named by
        // currentInputFeederLanguage publishes input transcripts, so each source caption appears
        // once. Example: with sessions de and fr and feeder fr, de's input events are dropped.
        session.onTranscript(event -> {
            // nur auf FINE-Niveau protokolliert
            LOG.fine(() -> String.format("[session=%s %s/%s%s] %s",
                    lang, event.source(), event.lang(), event.isFinal() ? "/final" : "", event.text()));
            if (event.source() == TranscriptEvent.Source.OUTPUT) {
                // ausgehende Uebersetzung: Untertitel dieser Sprache und Mitschrift
                outputCaptionHub.publish(event);
                recordingService.recordTranscript(lang, event);
            } else {
                SessionDemandController demandController = demandControllerRef.get();
                // Eingangstranskript nur von der Sitzung, die gerade den Eingang liefert
                if (demandController != null && lang.equals(demandController.currentInputFeederLanguage())) {
                    defaultCaptionHub.publish(event);
                    recordingService.recordTranscript(recordingService.inputLang(), event);
                }
            }
        });
        return session;
    }

    private static void printUrls(LandingPageUrlController landingPageUrlController) {
        // Page names are appended directly to currentUrl, so all three printed addresses share the
        // same host and port.
        String baseUrl = landingPageUrlController.currentUrl();
        System.out.println("Sprachwahl-Landing-Page (fuer QR-Code/direkten Aufruf im Handy-Browser - zeigt alle konfigurierten Sprachen):");
        System.out.println("  " + baseUrl);
        System.out.println("Beamer-Untertitel (im Kiosk-Browser auf dem Beamer-Rechner oeffnen):");
        System.out.println("  " + baseUrl + "captions.html");
        System.out.println("Techniker-Kontrolle (im Handy-Browser im selben WLAN oeffnen):");
        System.out.println("  " + baseUrl + "control.html");
        System.out.println("(Falls die IP oben falsch aussieht - z.B. bei mehreren Netzwerkkarten - "
                + "auf control.html im Bereich \"QR-Code (Landing-Page)\" die richtige Netzwerkkarte auswaehlen.)");
    }

    /** Meldet allen aktiven Sitzungen das Ende des Audiostroms. */
    private static void signalAudioStreamEndAll(TranslationSessionManager manager) {
        // Only active languages are signalled, and only sessions of type
        // ResilientTranslationSession.
        for (String lang : manager.activeLanguages()) {
            if (manager.session(lang) instanceof ResilientTranslationSession session) {
                session.signalAudioStreamEnd();
            }
        }
    }

    private static void printStatusLine(TranslationSessionManager manager,
                                        Map<String, AudioStreamHub> audioHubs,
                                        Map<String, OpusEncoderProcess> encoders,
                                        RecordingService recordingService) {
        try {
            // Prints the recording counters and then one line per session. Idle sessions show
            // IDLE, and a missing hub or encoder is shown as -1.
            System.out.println("[Monitor " + LocalTime.now().withNano(0) + "]"
                    + " recordingFramesDropped=" + recordingService.droppedFrames()
                    + " recordingMp3FramesSkipped=" + recordingService.mp3FramesSkipped()
                    + " recordingJobsDropped=" + recordingService.droppedJobs());
            for (Map.Entry<String, TranslationSession> entry : manager.sessions().entrySet()) {
                String lang = entry.getKey();
                boolean active = manager.isActive(lang);
                if (!active) {
                    System.out.printf("  %-6s IDLE (kein Bedarf)%n", lang);
                    continue;
                }
                if (entry.getValue() instanceof ResilientTranslationSession session) {
                    ResilientTranslationSession.SessionStats stats = session.stats();
                    AudioStreamHub hub = audioHubs.get(lang);
                    OpusEncoderProcess encoder = encoders.get(lang);
                    System.out.printf("  %-6s hoerer=%d encoderRestarts=%d framesDropped=%d (%.2f%%) unplannedReconnects=%d staleReconnects=%d%n",
                            lang,
                            hub == null ? -1 : hub.clientCount(),
                            encoder == null ? -1 : encoder.restartCount(),
                            stats.framesDropped(),
                            stats.dropRate() * 100,
                            stats.unplannedReconnects(),
                            stats.staleReconnects());
                }
            }
        } catch (Exception e) {
            System.err.println("Fehler in der Monitor-Statuszeile (Anzeige uebersprungen, naechstes "
                    + "Intervall laeuft trotzdem weiter): " + e);
        }
    }

    private static void publishStatusSnapshot(TranslationSessionManager manager,
                                              Map<String, AudioStreamHub> audioHubs,
                                              Map<String, OpusEncoderProcess> encoders,
                                              Map<String, CaptionHub> captionHubs,
                                              ServiceStatusController serviceStatusController,
                                              AtomicReference<AudioCaptureService> captureRef,
                                              AtomicReference<String> activeAudioDeviceRef,
                                              ControlChannel controlChannel,
                                              Map<String, long[]> previousByteTotals,
                                              long intervalSeconds,
                                              RecordingService recordingService,
                                              HotwordFileWatcher hotwordsWatcher,
                                              TranslationProviderController providerController,
                                              BalanceController balanceController,
                                              TranslationPauseController pauseController) {
        // Fehler abfangen, damit das naechste Intervall trotzdem laeuft.
        try {
            // Builds the per-language status map while collecting, per provider, how many active
            // sessions are connected and which active sessions report billing problems. Both
            // totals go to balanceController.tick.
            Map<String, Object> languages = new LinkedHashMap<>();
            // je Anbieter die Zahl der aktiven, verbundenen Sitzungen
            Map<String, Integer> connectedByProvider = new HashMap<>();
            List<BalanceController.BillingProblem> billingProblems = new ArrayList<>();
            for (Map.Entry<String, TranslationSession> entry : manager.sessions().entrySet()) {
                String lang = entry.getKey();
                boolean active = manager.isActive(lang);
                // Other session types get no status entry and do not count toward the provider
                // totals.
                if (!(entry.getValue() instanceof ResilientTranslationSession session)) {
                    continue;
                }
                ResilientTranslationSession.SessionStats stats = session.stats();
                AudioStreamHub hub = audioHubs.get(lang);
                OpusEncoderProcess encoder = encoders.get(lang);
                CaptionHub captionHub = captionHubs.get(lang);
                // vorherige Summen je Sprache: [0] an Gemini, [1] von Gemini, [2] veroeffentlichtes Audio
                long[] previous = previousByteTotals.computeIfAbsent(lang, k -> new long[3]);
                double bytesToGeminiPerSec = bytesPerSecond(previous[0], stats.bytesToGemini(), intervalSeconds);
                double bytesFromGeminiPerSec = bytesPerSecond(previous[1], stats.bytesFromGemini(), intervalSeconds);
                // Without a hub the previous total is kept, so the published-audio rate shows 0
                // for that interval.
                long audioPublishedTotal = hub == null ? previous[2] : hub.bytesPublishedTotal();
                double audioBytesPublishedPerSec = bytesPerSecond(previous[2], audioPublishedTotal, intervalSeconds);
                previous[0] = stats.bytesToGemini();
                previous[1] = stats.bytesFromGemini();
                previous[2] = audioPublishedTotal;
                String provider = providerController.providerFor(lang).configName();
                if (active && stats.connectionState() == ResilientTranslationSession.ConnectionState.CONNECTED) {
                    connectedByProvider.merge(provider, 1, Integer::sum);
                }
                if (active && stats.billingProblem()) {
                    billingProblems.add(new BalanceController.BillingProblem(
                            lang, provider, stats.lastProblem()));
                }
                languages.put(lang, buildLanguageStatus(stats, active,
                        hub == null ? -1 : hub.clientCount(),
                        captionHub == null ? -1 : captionHub.clientCount(),
                        encoder == null ? -1 : encoder.restartCount(),
                        bytesToGeminiPerSec,
                        bytesFromGeminiPerSec,
                        audioBytesPublishedPerSec));
            }
            // Counts viewers of the source-language captions, which are looked up under the
            // recording service's input language. If no hub is found, -1 is reported.
            CaptionHub inputCaptionHub = captionHubs.get(recordingService.inputLang());
            Map<String, Object> snapshot = new LinkedHashMap<>();
            snapshot.put("languages", languages);
            snapshot.put("controlClients", controlChannel.clientCount());
            snapshot.put("inputCaptionViewers", inputCaptionHub == null ? -1 : inputCaptionHub.clientCount());
            snapshot.put("audioCaptureActive", captureRef.get() != null);
            snapshot.put("activeAudioDevice", activeAudioDeviceRef.get());
            snapshot.put("serverTimeEpochMillis", System.currentTimeMillis());
            snapshot.put("recordingFramesDropped", recordingService.droppedFrames());
            snapshot.put("recordingMp3FramesSkipped", recordingService.mp3FramesSkipped());
            snapshot.put("recordingJobsDropped", recordingService.droppedJobs());
            snapshot.put("recordingWarning", recordingService.recordingWarning());
            snapshot.put("hotwordsWarning", hotwordsWatcher.lastError());
            snapshot.put("paused", pauseController.isPaused());
            // Receives the interval length along with the totals, so it can account for elapsed
            // time.
            balanceController.tick(connectedByProvider, billingProblems, intervalSeconds);
            serviceStatusController.publish(snapshot);
        } catch (Exception e) {
            System.err.println("Fehler beim Erstellen des control.html-Status-Snapshots (naechstes "
                    + "Intervall laeuft trotzdem weiter): " + e);
        }
    }

    /** Statuseintrag einer Sprache fuer control.html. */
    static Map<String, Object> buildLanguageStatus(ResilientTranslationSession.SessionStats stats,
                                                   boolean active,
                                                   int listeners,
                                                   int captionViewers,
                                                   int ffmpegRestarts,
                                                   double bytesToGeminiPerSec,
                                                   double bytesFromGeminiPerSec,
                                                   double audioBytesPublishedPerSec) {
        // Inactive languages report "IDLE" no matter what the session state is, and hide
        // lastProblem and billingProblem. The counters are still reported.
        Map<String, Object> language = new LinkedHashMap<>();
        language.put("connectionState", active ? stats.connectionState().name() : "IDLE");
        language.put("active", active);
        language.put("listeners", listeners);
        language.put("captionViewers", captionViewers);
        language.put("bytesToGeminiPerSec", round2(bytesToGeminiPerSec));
        language.put("bytesFromGeminiPerSec", round2(bytesFromGeminiPerSec));
        language.put("audioBytesPublishedPerSec", round2(audioBytesPublishedPerSec));
        language.put("ffmpegRestarts", ffmpegRestarts);
        language.put("framesDropped", stats.framesDropped());
        language.put("dropRatePercent", round2(stats.dropRate() * 100));
        language.put("unplannedReconnects", stats.unplannedReconnects());
        language.put("staleReconnects", stats.staleReconnects());
        language.put("preOpenHandoffs", stats.preOpenHandoffs());
        language.put("lastProblem", active ? stats.lastProblem() : null);
        language.put("billingProblem", active && stats.billingProblem());
        return language;
    }

    /** Mittlere Bytes/Sekunde in diesem Intervall - 0 , solange noch kein sinnvolles Messintervall vorhanden ist */
    static double bytesPerSecond(long previousTotal, long currentTotal, long intervalSeconds) {
        // A zero or negative interval yields 0. A total that went backwards is clamped to 0:
        // previous 1000 and current 7000 over 3 s give 2000.0, but previous 7000 and current 500
        // give 0.0.
        if (intervalSeconds <= 0) {
            return 0.0;
        }
        long delta = Math.max(0L, currentTotal - previousTotal);
        return (double) delta / intervalSeconds;
    }

    static double round2(double value) {
        // Rounds half up to two decimals, e.g. 3.14159 gives 314.159 times one, rounded to 314 and
        // then divided back to 3.14.
        return Math.round(value * 100.0) / 100.0;
    }

    private static void printReport(TranslationSessionManager manager) {
        // Written at shutdown for all sessions the manager still holds, active or not.
        System.out.println();
        System.out.println("=== Beamer-PoC-Report ===");
        for (Map.Entry<String, TranslationSession> entry : manager.sessions().entrySet()) {
            if (entry.getValue() instanceof ResilientTranslationSession session) {
                ResilientTranslationSession.SessionStats stats = session.stats();
                System.out.printf("%-6s frames=%d dropped=%d (%.2f%%) preOpenHandoffs=%d unplannedReconnects=%d staleReconnects=%d%n",
                        entry.getKey(),
                        stats.framesSubmitted(),
                        stats.framesDropped(),
                        stats.dropRate() * 100,
                        stats.preOpenHandoffs(),
                        stats.unplannedReconnects(),
                        stats.staleReconnects());
            }
        }
    }

    /**
     * Tries to close every element even if an earlier one fails; only the exception message is
     * printed.
     */
    private static void closeQuietly(Iterable<? extends AutoCloseable> closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                System.err.println("Fehler beim Schliessen: " + e.getMessage());
            }
        }
    }

    /**
     * Not instantiable; everything runs through static methods.
     */
    private BeamerPocRunner() {
    }
}
