#!/usr/bin/env bash
# android-prep.sh - called by exec-maven-plugin in generate-sources.
# Turns the AARs Maven resolved into what kotlinc, javac, Robolectric and surefire need:
#   1. unzips every AAR on Maven's class paths (target/android/cp-{main,test}.txt, written by
#      dependency:build-classpath) into target/aar/<path in the local repository>/
#   2. aapt (Debian, v1): app R (package from the manifest) + R of every library package that has
#      resources (--extra-packages), and the resource apk Robolectric loads; R.java -> target/classes
#   3. kotlinc argfiles target/android/kotlinc-{main,test}.args (-classpath with .aar -> jars)
#   4. target/android/aar-classpath.jar: manifest-only jar (Class-Path: AAR jars) for surefire
#   5. target/test-classes/com/android/tools/test_config.properties for Robolectric
#   6. for stubs/StubHttpsHost: target/stub-hosts, and a TLS certificate for this run (target/stub-tls.p12,
#      trusted by target/stub-truststore.p12)
# Inputs (environment, set in the pom): BASEDIR TARGET M2_REPO JAVA_BIN
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${M2_REPO:?}" "${JAVA_BIN:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$TARGET/android
AAR_DIR=$TARGET/aar
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/r
mkdir -p "$OUT" "$AAR_DIR" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# --- 1. unzip AARs; map a Maven class path (':'-separated) to one where each .aar is replaced by its jars
aar_home() { local rel=${1#"$M2_REPO"/}; echo "$AAR_DIR/$(dirname "$rel")"; }
unpack() {  # $1 = .aar file
  local d; d=$(aar_home "$1")
  if [ ! -f "$d/.unpacked" ] || [ "$1" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    # aapt2-only shorthand in AAR values: <id name="x"/> -> <item type="id" name="x"/> (aapt 1 syntax)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$d/.unpacked"
  fi
}
expand_cp() {  # stdin: Maven class path; stdout: one entry per line, .aar -> classes.jar + libs/*.jar
  tr ':' '\n' | while read -r e; do
    [ -z "$e" ] && continue
    case "$e" in
      *.aar) unpack "$e"; local d; d=$(aar_home "$e")
             [ -f "$d/classes.jar" ] && echo "$d/classes.jar"
             for j in "$d"/libs/*.jar; do [ -f "$j" ] && echo "$j"; done ;;
      *) echo "$e" ;;
    esac
  done
}
expand_cp < "$OUT/cp-main.txt" > "$OUT/cp-main.expanded"
expand_cp < "$OUT/cp-test.txt" > "$OUT/cp-test.expanded"

# --- 2. resources. Library order = Maven's test class path order (app res always first, wins).
LIB_DIRS=()
while read -r e; do
  case "$e" in *.aar) LIB_DIRS+=("$(aar_home "$e")") ;; esac
done < <(tr ':' '\n' < "$OUT/cp-test.txt")
RES_ARGS=(); PKGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
for d in "${LIB_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS+=(-A "$APP_ASSETS")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# aapt 10 links against framework-res.apk of API 29, so library resources that use newer android:
# attributes (android:lStar, API 31, in androidx.core) fail. For each attribute aapt names, patch
# the unpacked library res (never the app's) and retry:
#  - <attr name="android:X"/> in a declare-styleable -> <attr name="android_X"/>: a placeholder attr
#    of the app, so the R.styleable.<Styleable>_android_X field that library code reads still exists
#  - android:X="..." attributes and single-line <item name="android:X"> style items -> removed
rm -rf "$GEN"; mkdir -p "$GEN"
for attempt in 1 2 3 4 5 6 7 8; do
  if aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
       "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
       -J "$GEN" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1; then
    break
  fi
  bad=$( { grep -oE "(unable to find attribute |attr ')android:[A-Za-z_]+" "$OUT/aapt.log" | sed 's/.*android://'
           grep -oE "for attribute '[A-Za-z_]+' in package 'android'" "$OUT/aapt.log" | cut -d"'" -f2; } | sort -u || true)
  if [ -z "$bad" ] || [ "$attempt" = 8 ]; then cat "$OUT/aapt.log" >&2; exit 1; fi
  for a in $bad; do
    echo "android-prep: aapt 10 lacks android:$a (newer than API 29): patching library resources" >&2
    grep -rlE "android:$a\b" "$AAR_DIR" --include='*.xml' | grep '/res/' | while read -r f; do
      sed -i -E "s#<attr name=\"android:$a\"[^>]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g; /<item name=\"android:$a\"/d; s/[[:space:]]android:$a=\"[^\"]*\"//g" "$f"
    done
  done
done
find "$GEN" -name R.java > "$OUT/r-sources.txt"
"$JAVA_BIN/javac" -nowarn -Xlint:-options -encoding UTF-8 --release 8 -d "$TARGET/classes" @"$OUT/r-sources.txt"

# --- 3. kotlinc argfiles (the kotlin-maven-plugin parses <args> after setting its class path)
{ echo "-classpath"; echo "\"$( { echo "$TARGET/classes"; cat "$OUT/cp-main.expanded"; } | paste -sd: -)\""; } > "$OUT/kotlinc-main.args"
{ echo "-classpath"; echo "\"$( { echo "$TARGET/test-classes"; echo "$TARGET/classes"; cat "$OUT/cp-test.expanded"; } | paste -sd: -)\""; } > "$OUT/kotlinc-test.args"

# --- 4. surefire: manifest-only jar; Class-Path entries are URLs relative to target/android/
{
  printf 'Manifest-Version: 1.0\n'
  printf 'Class-Path: %s\n' "$(grep '/aar/.*\.jar$' "$OUT/cp-test.expanded" | sed "s|^$AAR_DIR/|../aar/|" | paste -sd' ' -)" \
    | fold -w 70 | sed '2,$s/^/ /'
} > "$OUT/aar-classpath.mf"
rm -f "$OUT/aar-classpath.jar"
"$JAVA_BIN/jar" --create --file "$OUT/aar-classpath.jar" --manifest "$OUT/aar-classpath.mf"

# --- 5. Robolectric build-system API (binary resources)
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF

# --- 6. the HTTPS stand-ins (stubs/StubHttpsHost): the hosts file that points the app's host names at a loopback
# address picked for this run (-Djdk.net.hosts.file; its own address, so builds running side by side on one machine
# don't contend for port 443), the certificate made for this run, and the trust store the JVM reads
TLS_NAMES=push-worker.example,updates-worker.example,store.example,www.store.example,downloads.store.example
printf '127.0.0.1 localhost\n127.%d.%d.%d %s\n' $((RANDOM % 256)) $((RANDOM % 256)) $((RANDOM % 254 + 1)) "${TLS_NAMES//,/ }" > "$TARGET/stub-hosts"
rm -f "$TARGET/stub-tls.p12" "$TARGET/stub-truststore.p12"
"$JAVA_BIN/keytool" -genkeypair -alias stub-https-host -keyalg EC -groupname secp256r1 -validity 2 \
  -dname CN=push-worker.example -ext "SAN=dns:${TLS_NAMES//,/,dns:}" \
  -keystore "$TARGET/stub-tls.p12" -storetype PKCS12 -storepass stub-run 2>/dev/null
"$JAVA_BIN/keytool" -exportcert -alias stub-https-host -keystore "$TARGET/stub-tls.p12" -storepass stub-run \
  -rfc -file "$OUT/stub-https-host.pem" 2>/dev/null
"$JAVA_BIN/keytool" -importcert -noprompt -alias stub-https-host -file "$OUT/stub-https-host.pem" \
  -keystore "$TARGET/stub-truststore.p12" -storetype PKCS12 -storepass stub-run 2>/dev/null

echo "android-prep: $(grep -c . "$OUT/cp-test.expanded") class path entries, ${#PKGS[@]} library R packages, R.java in $GEN"
