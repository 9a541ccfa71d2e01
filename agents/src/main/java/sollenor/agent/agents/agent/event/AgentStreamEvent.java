package sollenor.agent.agents.agent.event;

import sollenor.agent.agents.material.ReplyImages;

import java.util.List;

/**
 * What an agent turn reports while it runs. A terminal event is the last one of its stream.
 */
public sealed interface AgentStreamEvent {

    default boolean isTerminal() {
        return false;
    }

    record TextDelta(String text) implements AgentStreamEvent {
    }

    record ToolCall(String id, String name, String arguments) implements AgentStreamEvent {
    }

    record ToolResult(String id, String name, String output) implements AgentStreamEvent {
    }

    /** The turn paused until the user approves or refuses the tool call. */
    record PermissionRequired(String approvalId, String toolName, String arguments) implements AgentStreamEvent {
        @Override
        public boolean isTerminal() {
            return true;
        }
    }

    /** The turn's answer, with the images it replied with. */
    record Completed(String turnId, String content, List<ReplyImages.Sent> images) implements AgentStreamEvent {
        @Override
        public boolean isTerminal() {
            return true;
        }
    }

    record Cancelled(String turnId) implements AgentStreamEvent {
        @Override
        public boolean isTerminal() {
            return true;
        }
    }

    record Failed(String message) implements AgentStreamEvent {
        @Override
        public boolean isTerminal() {
            return true;
        }
    }
}
