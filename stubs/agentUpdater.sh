#!/bin/sh
# STAND-IN for the agent updater, an outside program that would fetch and install a new agent.
# The agent runs it as ./agentUpdater.sh start from its ./update folder and then exits; this one
# only writes a line saying it was started, with its arguments, to agentUpdater.log beside it.
echo "agentUpdater started: $*" >> "$(dirname "$0")/agentUpdater.log"
