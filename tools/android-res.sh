#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, puts their classes.jar on the class path
# (target/classes, target/test-classes) and runs aapt once over the app's and
# the libraries' resources: R for every package and target/android/resources.ap_.
set -euo pipefail
base=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/classes" "$build/test-classes" "$build/android" "$build/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
    aars=()
    IFS=: read -r -a aars < "$build/aar-$kind.path" || true
    [ "$kind" = main ] && classes="$build/classes" || classes="$build/test-classes"
    n=0
    for aar in "${aars[@]}"; do
        [ -n "$aar" ] || continue
        n=$((n + 1))
        dir="$build/aar/$kind/$(printf '%02d' "$n")-$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -u -o "$jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || true
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        if [ "$kind" = main ] && [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
        fi
    done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$base/src/main/AndroidManifest.xml" -I "$framework"
     "${res_args[@]}" "${assets[@]}" -J "$build/generated-sources/r"
     --extra-packages "$extra" --output-text-symbols "$build/android"
     -F "$build/android/resources.ap_")
echo "${cmd[*]}" > "$build/android/aapt-command.txt"
"${cmd[@]}"
