#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that maven-dependency-plugin copied to
# target/aars, puts its classes in target/classes, and compiles the app's resources with the
# AARs' ones into target/resources.ap_ with Debian's aapt, which writes the libraries' R classes.
# The committed R classes of com.example.eversearchapp and androidx.fragment are kept: aapt
# writes neither (the app's ids are pinned by src/main/res/values/public.xml).
set -euo pipefail
root=$(pwd)
target="$root/target"
mkdir -p "$target/classes" "$target/generated-sources/r"
resources=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        resources+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case "$package" in androidx.fragment|androidx.appcompat) ;; *) packages+=("$package") ;; esac
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$extra" -F "$target/resources.ap_"
