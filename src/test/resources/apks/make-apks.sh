#!/bin/sh
# Makes the small signed test APKs in this folder (run once; the APKs are kept).
# Needs Debian's aapt and android-framework-res, and the JDK's keytool and jarsigner.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
for key in one two; do
    keytool -genkeypair -keystore "$work/keys" -storepass testpass -keypass testpass -alias "$key" \
        -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Test signer $key" >/dev/null 2>&1
done
make_apk() { # package, signing key
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"\n    android:versionCode="1" android:versionName="1.0"><application/></manifest>\n' "$1" \
        > "$work/AndroidManifest.xml"
    aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$1.apk"
    jarsigner -keystore "$work/keys" -storepass testpass -keypass testpass "$1.apk" "$2" >/dev/null
}
make_apk com.example.alpha one
make_apk com.example.beta one
make_apk com.example.gamma two
rm -rf "$work"
