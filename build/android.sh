#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes into target/classes, makes R with
# Debian's aapt from src/main/res and the AARs' res, points Robolectric at the manifest and the
# resource apk, and makes the stand-in server's certificate.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
mkdir -p "$target/aars-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_dirs=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aars-x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
        done
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velravo.fsmobileticket
PROPS
if [ ! -f "$target/stub-server.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=ticket-portal.example" -storetype PKCS12 -storepass changeit -keypass changeit \
        -ext "SAN=dns:ticket-portal.example,dns:mobile-ticket.example,dns:service.example,dns:www.mdm.example,dns:fsmobile.company.example,dns:localhost,ip:127.0.0.1" \
        -keystore "$target/stub-server.p12" >/dev/null
fi
