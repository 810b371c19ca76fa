#!/usr/bin/env bash
# Starts the ETA service on this machine with the Fusion API stand-in.
#   bash stubs/start.sh            build if needed, prepare the services, start the stand-in and the service
#   bash stubs/start.sh services   only start PostgreSQL and RabbitMQ, create the database, user and queues
# Ctrl-C stops both. FUSION_STUB_PORT (default 8095) and FUSION_STUB_ACTIONS (default stubs/actions.json)
# choose the stand-in's port and actions file.
set -euo pipefail
cd "$(dirname "$0")/.."

prop() { sed -n "s/^$1=//p" src/main/resources/application.properties; }

services() {
  local missing=()
  command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
  command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
  command -v amqp-declare-queue >/dev/null || missing+=(amqp-tools)
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -yq "${missing[@]}"
  fi

  if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | sort -V | tail -1)" main start
    for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
  fi
  if ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmq-server -detached
    rabbitmqctl -q await_startup --timeout 120
  fi

  local user password database
  user=$(prop spring.datasource.username)
  password=$(prop spring.datasource.password)
  database=$(prop spring.datasource.url | sed 's#.*/##')
  psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" ]; then
    psql_admin -c "CREATE ROLE \"$user\" LOGIN PASSWORD '$password'"
  fi
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$database'")" ]; then
    psql_admin -c "CREATE DATABASE \"$database\" OWNER \"$user\""
  fi

  local amqp_url="amqp://$(prop spring.rabbitmq.username):$(prop spring.rabbitmq.password)@$(prop spring.rabbitmq.host):$(prop spring.rabbitmq.port)"
  for queue in "$(prop eta.rabbitmq.notification-events.queue)" "$(prop eta.rabbitmq.auxiliary.queue)"; do
    amqp-declare-queue --url="$amqp_url" --durable --queue="$queue" >/dev/null
  done
}

services
[ "${1:-}" = services ] && exit 0

[ -f target/fusion-eta.jar ] || mvn -q -B -DskipTests package

# Secrets are made anew at every start: the service secret goes to the stand-in and the service,
# the webhook key to the service.
export ETA_API_SHARED_SECRET
ETA_API_SHARED_SECRET=$(head -c 64 /dev/urandom | base64 -w0)
hmac_key=$(head -c 32 /dev/urandom | base64 -w0)
echo "Webhook HMAC key for this run (verify X-Fusion-Signature with it): $hmac_key"

port=${FUSION_STUB_PORT:-8095}
java -cp target/fusion-eta.jar -Dloader.main=com.melsalor.fusion.api.FusionApiStandIn \
  -Dfusion.stub.port="$port" -Dfusion.stub.actions="${FUSION_STUB_ACTIONS:-stubs/actions.json}" \
  org.springframework.boot.loader.launch.PropertiesLauncher &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT

ETA_WEBHOOK_HMAC_SECRET_KEY=$hmac_key java -jar target/fusion-eta.jar --fusion.api.base-url="http://127.0.0.1:$port/api"
