package sollenor.agent.network.finance.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;

public final class FinanceModels {
    /**
     * Holder for the read models of the asset ledger; never instantiated.
     */
    private FinanceModels() {}

    /** An asset account with its balance at the end of the day asked for. */
    public record FinanceAccount(String id, String name, String currency, BigDecimal balance) {}

    /**
     * transactionType is expense, income, yield, transfer_out, transfer_in, adjustment_increase or
     * adjustment_decrease; amount is positive and the type gives the direction. time may be null.
     */
    public record FinanceTransaction(String accountId, String accountName, String transactionType, BigDecimal amount,
                                     String currency, String category, String note, LocalDate date, LocalTime time) {}
}
