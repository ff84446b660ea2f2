#!/usr/bin/env bash
# Explodes the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes) and makes R.java for the app and each library package with Debian's aapt.
set -euo pipefail
target=target
out=$target/exploded
gen=$target/generated-sources/r
apk=$target/resources.ap_
framework=/usr/share/android-framework-res/framework-res.apk

# Nothing to do when the linked resources are newer than every input.
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $target/aar build/aapt.sh -newer "$apk" | head -1)" ] \
   && [ -d "$target/classes/androidx" ]; then
    exit 0
fi

rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes"
packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$target/classes"
        packages+=($(unzip -p "$jar" '*.class' | grep -aoE '[a-z][a-z0-9_]*(/[a-zA-Z0-9_]+)+/R\$' | sed 's#/R\$$##; s#/#.#g' | sort -u || true))
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 does not read these aapt2 forms.
    find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9])(-.*)?$' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
done
rm -rf "$target/classes/module-info.class" "$target/classes/META-INF/versions"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.obroro\.doorbell$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -J "$gen" -F "$apk" --extra-packages "$extra"
