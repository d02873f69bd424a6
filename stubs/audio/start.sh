#!/usr/bin/env bash
# Audio-Stand-in: PulseAudio mit Null-Sinks statt Soundkarte, dazu ein ffmpeg, der eine WAV-Datei
# in Echtzeit und endlos in den Aufnahme-Eingang (capsink) spielt. Java Sound sieht dann den Mixer
# "default" (ueber ALSAs pulse-Plugin), wenn HOME des Java-Prozesses auf <Laufordner>/home zeigt.
# Aufruf: stubs/audio/start.sh [Laufordner] [WAV-Datei]   (Strg+C oder SIGTERM beendet beides)
# Ohne WAV-Datei spricht espeak-ng einen deutschen Testsatz.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="$(mkdir -p "${1:-/tmp/landarix-audio}" && cd "${1:-/tmp/landarix-audio}" && pwd)"
wav="${2:-$dir/speech.wav}"
mkdir -p "$dir/runtime" "$dir/home"
chmod 700 "$dir/runtime"
rm -f "$dir/native"
sed "s#@DIR@#$dir#g" "$here/pa.pa" > "$dir/pa.pa"
sed "s#@DIR@#$dir#g" "$here/asoundrc" > "$dir/home/.asoundrc"
if [ ! -f "$wav" ]; then
  espeak-ng -v de -s 150 -w "$wav" \
    "Guten Morgen. Dies ist ein Test der Live-Uebersetzung. Die Lautstaerke betraegt sechzig Dezibel."
fi

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; wait 2>/dev/null || true' EXIT
trap 'exit 0' INT TERM
XDG_RUNTIME_DIR="$dir/runtime" HOME="$dir/home" pulseaudio -n --daemonize=no --exit-idle-time=-1 \
  --disallow-exit --use-pid-file=no --log-target=stderr --log-level=error -F "$dir/pa.pa" &
pids+=($!)
for _ in $(seq 50); do [ -S "$dir/native" ] && break; sleep 0.1; done
PULSE_SERVER="unix:$dir/native" ffmpeg -nostdin -loglevel error -re -stream_loop -1 -i "$wav" \
  -f pulse -device capsink feed &
pids+=($!)
echo "Audio-Stand-in bereit: Java mit HOME=$dir/home starten (Eingang: $wav)"
wait
