/*
 * Registers the "life-review" part of an account reset with a fixed scope version and deletion
 * note; clean wipes the owner's review data and, if present, the companion data.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.reset.ResetParticipant;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** 生活复盘提供自己的删除、保留和新版本声明。 */
@Component
@RequiredArgsConstructor
public class LifeResetParticipant implements ResetParticipant {

    private final LifeReviewRepository repository;
    /**
     * Optional bean that stays null when no LifeCompanionStore exists, so clean checks it before
     * use.
     */
    @Autowired(required = false)
    private LifeCompanionStore companionStore;

    @Override
    public String id() { return "life-review"; }

    @Override
    public String scopeVersion(String owner) { return "life-review-m4-m5-v1"; }

    @Override
    public List<String> additionalDeletes(String owner) {
        return List.of("生活复盘正文材料、补充、授权、主动候选、系统性认知与候选作息；已外发或结果未知副本转为只读存档保留");
    }

    @Override
    @Transactional
    public void clean(String owner) {
        repository.reset(owner);
        if (companionStore != null) {
            companionStore.reset(owner);
        }
    }
}
