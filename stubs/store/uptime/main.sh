#!/bin/sh
# Answers the app's commandline JSON-RPC call: $1 is the Base64 of the request JSON.
# Only QUERY_ACTION gets results (how long the machine has been up); other methods get an empty reply.
request=$(printf '%s' "$1" | base64 -d 2>/dev/null)
case "$request" in
    *'"method":"QUERY_ACTION"'*) ;;
    *) exit 0 ;;
esac
up=$(uptime | tr -d '"\\' | sed 's/^ *//')
printf '[{"title":[{"value":"%s","type":"PLAIN_TITLE"}],"subtitle":"uptime","result":"%s","score":80,' "$up" "$up"
printf '"callbacks":[{"label":"Copy","actionMethod":"COPY_RESULT","result":"%s"}]}]\n' "$up"
