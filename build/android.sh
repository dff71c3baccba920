#!/usr/bin/env bash
# Android's part of the build, run by Maven (pom.xml) in generate-sources:
#  - puts every resolved AAR's classes.jar (copied to target/aars) on the class paths,
#  - links the app's manifest and resources with every AAR's res/ into target/resources.ap_
#    with Debian's aapt, and writes R for the app and for each library package,
#  - writes com/android/tools/test_config.properties for Robolectric,
#  - makes the certificate for the backend stand-in's host names (stubs/backend).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # -n keeps what is already there: the app's own copies of library classes stay.
  [ -f "$dir/classes.jar" ] && unzip -qn "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qn "$jar" -d "$target/classes"; done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.brivilor.delivery
PROPS

tls=$target/backend-tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  hosts=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$base/stubs/backend/hosts")
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=backend.example -ext "SAN=${hosts%,}" -storetype PKCS12 \
    -keystore "$tls/backend.p12" -storepass backend -keypass backend
  keytool -exportcert -alias backend -keystore "$tls/backend.p12" -storepass backend -file "$tls/backend.cer"
  keytool -importcert -noprompt -alias backend -file "$tls/backend.cer" -storetype PKCS12 \
    -keystore "$tls/trust.p12" -storepass backend
fi
