#!/usr/bin/env bash
# 构建时由 pom.xml（generate-sources）调用：bash build-resources.sh <framework-res.apk> <各 AAR 文件>
# 解压每个 AAR，把 classes.jar 解进 target/classes；用 aapt 从 src/main/res 与各 AAR 的 res
# 生成 R（编译进 target/classes）和 Robolectric 读取的资源包 target/app.ap_。
set -e
framework=$1; shift
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=(); pkgs=()
for f in "$@"; do
    d=target/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes; fi
    if [ -d "$d/res" ]; then
        # aapt v1 不认 <id name=...>，改写成 <item type="id" name=...>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -J target/r -F target/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name '*.java')
