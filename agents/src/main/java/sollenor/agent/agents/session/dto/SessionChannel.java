package sollenor.agent.agents.session.dto;

/** Where a session is used: the desktop client or the Feishu bot. */
public enum SessionChannel {
    DESKTOP, FEISHU
}
