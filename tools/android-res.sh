#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path and
# compiles the app's resources together with theirs using aapt (v1).
#   $1 = project base dir, $2 = build dir (target)
# Inputs written by maven-dependency-plugin:build-classpath:
#   $2/android/aars-main.txt  AARs of compile/runtime scope (path-separated, Maven order)
#   $2/android/aars-all.txt   AARs of every scope including test
# Outputs:
#   $2/classes/**            classes.jar (+ libs/*.jar) of main AARs
#   $2/test-classes/**       classes.jar of test-only AARs (androidx.test:monitor ...)
#   $2/generated-sources/r   R.java for app package, extra app package and every AAR package
#   $2/android/resources.ap_ compiled resources (resources.arsc + binary XML) for Robolectric
set -euo pipefail
base=$1; out=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_APP_PACKAGES=${EXTRA_APP_PACKAGES:-com.rentevio.smartclass.student}

work=$out/android
aars=$work/aars
gen=$out/generated-sources/r
rm -rf "$aars" "$gen" "$work/resources.ap_"
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"

res_args=(-S "$base/src/main/res")
packages=$EXTRA_APP_PACKAGES

# main AARs first, in Maven's (dependents-before-dependencies) order
list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_list=$(list "$work/aars-main.txt")
test_only=$(list "$work/aars-all.txt" | grep -vxF -f <(printf '%s\n' "$main_list") || true)

xjar() { # jar dest  (unzip exits 11 when a jar holds nothing but META-INF, e.g. support-v4)
  unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
}
unpack() { # aar classes-dest
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar)
  d=$aars/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then xjar "$d/classes.jar" "$dest"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then xjar "$j" "$dest"; fi; done
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then res_args+=(-S "$d/res"); fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$packages:" in *":$pkg:"*) ;; *) packages=$packages:$pkg ;; esac
}
for a in $main_list; do unpack "$a" "$out/classes"; done
for a in $test_only; do unpack "$a" "$out/test-classes"; done

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$gen" \
  --extra-packages "$packages" \
  -F "$work/resources.ap_"
echo "android-res: $(echo "$main_list" | wc -w) main AARs, $(echo "$test_only" | wc -w) test AARs, $(( ${#res_args[@]} / 2 )) res dirs, R packages: $packages"
