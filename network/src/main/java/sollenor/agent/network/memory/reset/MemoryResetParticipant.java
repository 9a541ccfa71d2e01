/*
 * Takes part in an owner reset for experience memory. stop prepares the space's reset record and
 * refuses to go on when the barrier has no scope version but remote targets are pending. clean
 * deletes and verifies each pending remote target through the gateway, recording target and
 * overall status. Both require the barrier to be blocked for this owner with a reset id. A target
 * that fails its check or verification is marked FAILED or UNKNOWN, and the run stops with
 * ResetScopeException.
 */
package sollenor.agent.network.memory.reset;

import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.agents.reset.ResetScopeException;
import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.repository.MemoryResetRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j @Component
public class MemoryResetParticipant implements ResetParticipant {
    private final MemoryResetRepository repository; private final ResetBarrier barrier; private final MemoryRemoteGateway remote; private final TransactionTemplate transaction; private final String environment;
    /**
     * Each TransactionTemplate call commits on its own, so status written before a remote call
     * survives a later failure.
     */
    public MemoryResetParticipant(MemoryResetRepository repository, ResetBarrier barrier, MemoryRemoteGateway remote, PlatformTransactionManager manager, @Value("${sollenor.memory.environment:desktop}") String environment){this.repository=repository;this.barrier=barrier;this.remote=remote;this.transaction=new TransactionTemplate(manager);this.environment=environment;}
    /**
     * The scope version embeds the gateway's recipient fingerprint, so a different remote
     * recipient gives a different scope version.
     */
    @Override public String id(){return "experience-memory";} @Override public String scopeVersion(String owner){return "memory-m2-v3:"+remote.recipientFingerprint();}
    @Override public java.util.List<String> additionalDeletes(String owner){return java.util.List.of("经历记忆授权、来源资格、本域纠正正文、管理与远端操作账本、过滤计数和运行保护；已登记远端目标及其派生结果（未核对完成时保持保护）");}
    @Override public String remoteStatus(String owner,String resetId){return repository.statusForOwner(owner, environment, resetId);}
    @Override public void stop(String owner) throws ResetScopeException {
        requireReset(owner); var resetId=barrier.state().resetId();
        var authorized=transaction.execute(status->{
            var space=repository.prepare(owner,environment,resetId,configured());
            // 没有范围版本时无法证明远端清理范围，存在待处理目标就拒绝继续。
            if(barrier.state().scopeVersion()==null && !repository.pending(space, resetId).isEmpty()){repository.status(space,resetId,"UNKNOWN");return false;}
            return true;});
        // execute can return null; Boolean.TRUE.equals counts null as a refusal, just like false.
        if(!Boolean.TRUE.equals(authorized))throw new ResetScopeException("旧重置未确认远端清理范围，请先核实范围；目标和保护屏障已保留。"); }
    @Override public void clean(String owner) throws ResetScopeException {
        requireReset(owner); var resetId=barrier.state().resetId(); var space=transaction.execute(status->repository.prepare(owner,environment,resetId,configured()));
        while(true){var targets=repository.pending(space,resetId); if(targets.isEmpty())break;
            // A missing configuration or a changed fingerprint is caught before any remote call,
            // so the target is not sent to a different recipient.
            for(var target:targets){if(!configured()||!target.recipientFingerprint().equals(remote.recipientFingerprint())){failed(space,resetId,target,"FAILED");throw new ResetScopeException("远端记忆接收方不可用或已变化，请恢复原连接后继续核对；目标和保护屏障已保留。");}repository.status(space,resetId,"PROCESSING");
                MemoryRemoteGateway.DeletionResult result;
                // An exception leaves it unknown whether the remote delete happened, so the target
                // is marked UNKNOWN and only the exception type is logged.
                try{result=remote.deleteAndVerify(target);}catch(RuntimeException exception){log.warn("记忆远端清理结果未知：errorType={}",exception.getClass().getSimpleName());failed(space,resetId,target,"UNKNOWN");throw new ResetScopeException("远端记忆清理调用未完成，删除证据仍未知；请核实服务状态，目标和保护屏障已保留。");}
                if(result!=MemoryRemoteGateway.DeletionResult.VERIFIED){var state=result==MemoryRemoteGateway.DeletionResult.FAILED?"FAILED":"UNKNOWN";failed(space,resetId,target,state);throw new ResetScopeException(state.equals("UNKNOWN")?"远端记忆删除缺少完整核对证据；重复重试或重启不能代替证据，请先核实记忆服务清理能力。目标和保护屏障已保留。":"远端记忆删除核对失败，请核实服务状态后继续原任务；目标和保护屏障已保留。");}
                // A target becomes VERIFIED only after deleteAndVerify returned VERIFIED.
                repository.targetState(target,"VERIFIED");}}
        transaction.executeWithoutResult(status->repository.finish(space,resetId));}
    /**
     * A null or blank fingerprint counts as not configured.
     */
    private boolean configured(){return remote.recipientFingerprint()!=null&&!remote.recipientFingerprint().isBlank();}
    /**
     * Throws IllegalStateException rather than ResetScopeException, because this is a coordination
     * error, not a scope problem.
     */
    private void requireReset(String owner){if(!barrier.blocked()||barrier.state().resetId()==null||!owner.equals(barrier.state().owner()))throw new IllegalStateException("记忆清理必须由当前重置任务协调");}
    /**
     * Target state and the reset status are written in one transaction, so they commit together.
     */
    private void failed(String space,String resetId,MemoryRemoteGateway.Target target,String state){transaction.executeWithoutResult(status->{repository.targetState(target,state);repository.status(space,resetId,state);});}
}
