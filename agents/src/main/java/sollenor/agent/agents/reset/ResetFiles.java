package sollenor.agent.agents.reset;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Path checks for files a reset deletes.
 */
public final class ResetFiles {
    private ResetFiles() {
    }

    /**
     * Refuses a path outside the root, or one that is or passes through a symbolic link.
     */
    public static void requireSafe(Path root, Path path) throws ResetScopeException {
        Path base = root.toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new ResetScopeException("待清理路径不在存储目录内，未删除：" + target.getFileName());
        }
        Path current = base;
        for (Path part : base.relativize(target)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new ResetScopeException("待清理路径包含符号链接，未删除：" + current.getFileName());
            }
        }
    }
}
