/*
 * Contract for delivering a verification code to an email address.
 */
package sollenor.agent.network.service.account;

public interface EmailVerificationSender {
    void send(String email, String code);
}
