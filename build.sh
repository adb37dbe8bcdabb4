#!/usr/bin/env bash
# One-command build + test of an Android/Jetpack Compose app with plain Maven (no Gradle/AGP),
# tested under Robolectric. Runs unattended as root from a clean checkout.
#   ./build.sh               prepare, then "mvn test"
#   ./build.sh <mvn args>    prepare, then "mvn <mvn args>"   (e.g. ./build.sh -Dtest=ComposeRuleTest test)
#   ./build.sh prepare       prepare only (afterwards plain "mvn test" works until res/ or the AAR list changes)
# Env: MVN_OPTS_EXTRA  extra arguments for every mvn call (e.g. "-Dmaven.repo.local=/some/dir")
# Prepare = (1) apt-get install aapt + android-framework-res if missing, (2) read the AAR list from the
# POM, (3) fetch those AARs in one non-transitive Maven run and unpack them to build/aar/G/A/V/,
# (4) aapt: R.java for the app + every library package, and build/android/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
MVN=(mvn -B -ntp ${MVN_OPTS_EXTRA:-})
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AAR_DIR="$ROOT/build/aar"
GEN="$ROOT/build/android"

# ---- 1. Debian packages (the android-all jar cannot be used by aapt: it links against framework-res.apk, API 29) ----
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" != 0 ]; then echo "build.sh: need root to apt-get install aapt android-framework-res" >&2; exit 1; fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
fi

# ---- 2. AAR list = every dependency in pom.xml whose systemPath is ${aar.dir}/GROUP/ARTIFACT/VERSION/classes.jar ----
mkdir -p build
"${MVN[@]}" -q org.apache.maven.plugins:maven-help-plugin:3.5.1:effective-pom -Doutput="$ROOT/build/effective-pom.xml" >/dev/null
mapfile -t AARS < <(grep -o "<systemPath>$AAR_DIR/[^<]*/classes.jar</systemPath>" build/effective-pom.xml \
  | sed -e "s#<systemPath>$AAR_DIR/##" -e 's#/classes.jar</systemPath>##' | sort -u)
[ ${#AARS[@]} -gt 0 ] || { echo "build.sh: no AAR systemPath found in the effective POM" >&2; exit 1; }

# ---- 3. Fetch the AARs not yet unpacked, in one Maven run, non-transitive; unpack each to build/aar/G/A/V ----
missing=()
for gav in "${AARS[@]}"; do [ -f "$AAR_DIR/$gav/.unpacked" ] || missing+=("$gav"); done
if [ ${#missing[@]} -gt 0 ]; then
  FETCH="$ROOT/build/aar-fetch"; rm -rf "$FETCH"; mkdir -p "$FETCH/files"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging>'
    echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId>'
    echo "<version>3.8.1</version><configuration><outputDirectory>$FETCH/files</outputDirectory><artifactItems>"
    for gav in "${missing[@]}"; do
      IFS=/ read -r g a v <<<"$gav"
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><destFileName>${g}__${a}__${v}.aar</destFileName></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > "$FETCH/pom.xml"
  "${MVN[@]}" -q -f "$FETCH/pom.xml" dependency:copy
  for gav in "${missing[@]}"; do
    IFS=/ read -r g a v <<<"$gav"
    d="$AAR_DIR/$gav"; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$FETCH/files/${g}__${a}__${v}.aar")
    if [ ! -f "$d/classes.jar" ]; then              # manifest-only AARs: give Maven an empty jar
      mkdir -p "$d/.empty" && jar cf "$d/classes.jar" -C "$d/.empty" . && rmdir "$d/.empty"
    fi
    for lib in "$d"/libs/*.jar; do                  # e.g. emoji2's libs/repackaged.jar: merge into classes.jar
      [ -f "$lib" ] || continue
      t="$d/.libtmp"; rm -rf "$t"; mkdir -p "$t"
      (cd "$t" && jar xf "$lib" && rm -f META-INF/MANIFEST.MF)
      jar uf "$d/classes.jar" -C "$t" . && rm -rf "$t"
    done
    touch "$d/.unpacked"
  done
fi

# ---- 4. Resources: one aapt run over app res + all AAR res; R.java for the app package and each library package ----
rm -rf "$GEN"; mkdir -p "$GEN/gen" "$GEN/res" "$GEN/aapt-manifest"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
[ -n "$APP_PKG" ] || { echo "build.sh: no package= in src/main/AndroidManifest.xml" >&2; exit 1; }
# Test manifest = src/main/AndroidManifest.xml + androidx.activity.ComponentActivity (what ui-test-manifest would
# merge in; createComposeRule() launches it). Robolectric reads it as XML (application class, ...) AND as the binary
# manifest inside resources.ap_ (activities known to PackageManager, needed by ActivityScenario), so aapt gets it too,
# as a copy with attributes newer than API 29 stripped (see below).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$GEN/AndroidManifest.xml"
cp "$GEN/AndroidManifest.xml" "$GEN/aapt-manifest/AndroidManifest.xml"

RES_DIRS=()
if [ -d src/main/res ]; then mkdir -p "$GEN/res/000-app"; cp -r src/main/res/. "$GEN/res/000-app/"; RES_DIRS+=("$GEN/res/000-app"); fi
PKGS=()
for gav in "${AARS[@]}"; do
  d="$AAR_DIR/$gav"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$GEN/res/$(echo "$gav" | tr / _)"; mkdir -p "$r"; cp -r "$d/res/." "$r/"; RES_DIRS+=("$r")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
# aapt v1 does not know the <id name="x"/> shorthand that aapt2-built AARs use.
find "$GEN/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
# Attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31) in androidx.core's
# ColorStateListItem styleable, make aapt fail. In a styleable, <attr name="android:X"/> becomes a local
# attr "android_X", so R keeps the field S_android_X that library code reads (it just never gets a value);
# style items and XML attributes for such attrs are dropped.
FW_ATTRS="$ROOT/build/framework-attrs.txt"
[ -s "$FW_ATTRS" ] || aapt dump resources "$FRAMEWORK_RES" | grep -o 'android:attr/[A-Za-z0-9_]*' \
  | sed 's#android:attr/##' | sort -u > "$FW_ATTRS"
for attr in $( { grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$GEN/res" | sed -E 's/name="android:(.*)"/\1/'
                 grep -rhoE '[[:space:]]android:[A-Za-z0-9_]+=' "$GEN/res" "$GEN/aapt-manifest" | sed -E 's/.*android:(.*)=/\1/'; } \
               | sort -u | comm -23 - "$FW_ATTRS"); do
  echo "build.sh: android:$attr is not in framework-res.apk (API 29): neutralised for aapt" >&2
  find "$GEN/res" "$GEN/aapt-manifest" -name '*.xml' -exec sed -i -E \
    -e "s#<attr name=\"android:$attr\"[[:space:]]*/>#<attr name=\"android_$attr\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
    -e "s#<item name=\"android:$attr\">[^<]*</item>##g" \
    -e "s#[[:space:]]android:$attr=\"[^\"]*\"##g" {} +
done
S_ARGS=(); for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done      # first -S wins: app res first
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$GEN/aapt-manifest/AndroidManifest.xml" "${S_ARGS[@]}" -A "$ROOT/src/main/assets" -I "$FRAMEWORK_RES" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J "$GEN/gen" -F "$GEN/resources.ap_"

# ---- 5. Maven build + tests ----
if [ "${1:-}" = prepare ]; then exit 0; fi
if [ $# -eq 0 ]; then set -- test; fi
exec "${MVN[@]}" "$@"
