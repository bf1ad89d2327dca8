#!/usr/bin/env bash
# Build step (Maven runs it before compiling): unpacks the libraries' AARs, puts their classes on the
# class path, links the app's and their resources with Debian's aapt into target/app.ap_ (the package
# Robolectric loads) with R for the library packages, and makes the backend stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")"
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/gen"; mkdir -p "$T/aars" "$T/gen" "$T/classes" "$T/test-classes"
res=(); pkgs=()
for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$T/aars/$(basename "$f" .aar); out=$T/classes
  [ -d "$d" ] && continue
  [[ $f == "$T"/aar-test/* ]] && out=$T/test-classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads no <id name=.../> shorthand
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Framework attributes newer than framework-res.apk (API 29), declared with their public ids.
A=$T/attrs; mkdir -p "$A/res/values"
echo '<manifest package="android"/>' > "$A/AndroidManifest.xml"
{ echo '<resources>'
  for a in lStar:float:0x01010647 windowSplashScreenBackground:color:0x0101062c \
           windowSplashScreenAnimatedIcon:reference:0x0101062d windowSplashScreenAnimationDuration:integer:0x0101062e \
           windowSplashScreenIconBackgroundColor:color:0x01010630; do
    IFS=: read -r n f i <<< "$a"
    echo "<attr name=\"$n\" format=\"$f\"/><public type=\"attr\" name=\"$n\" id=\"$i\"/>"
  done
  echo '</resources>'; } > "$A/res/values/attrs.xml"
aapt package -f -x -M "$A/AndroidManifest.xml" -S "$A/res" -I "$FW" -F "$A/attrs.apk" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -I "$A/attrs.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/gen" -F "$T/app.ap_" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
rm "$T/gen/pk/torteno/app/R.java"   # the committed R.java is the app's R
# The backend stand-in's certificate and the trust store the app's JVM is given.
K=$T/backend
if [ ! -f "$K/trust.p12" ]; then
  mkdir -p "$K"
  keytool -genkeypair -keystore "$K/server.p12" -storepass changeit -alias backend -keyalg RSA \
    -dname CN=api.shopdesk.example -validity 3650 \
    -ext SAN=dns:api.shopdesk.example,dns:shopdesk.example,dns:www.shopdesk.example
  keytool -exportcert -keystore "$K/server.p12" -storepass changeit -alias backend -file "$K/backend.cer"
  keytool -importcert -noprompt -keystore "$K/trust.p12" -storepass changeit -alias backend -file "$K/backend.cer"
fi
