/*
 * Runs GitLab-to-Squash requirement synchronisation. performSynchronisation signs in a technical
 * user and handles each active sync in turn. For each one, logSyncStarted marks it RUNNING,
 * doSynchronisation fetches the issues in the perimeter, imports them, sorts older keys into
 * out-of-perimeter or not-found and moves misplaced requirements, and
 * saveFinalSynchronisationStatus records the outcome. Each of these three steps commits its own
 * transaction through doInTransaction, which uses REQUIRES_NEW. After every sync has run, the
 * issues gathered from all of them are passed to reporting. simulateNewSynchronisation and
 * synchroniseIfInPerimeter reuse the same perimeter fetch for one-off, unscheduled use.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.debug.DebugTimer;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.PerimeterType;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.Xsquash4GitLabConfigurationException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.IssueFetchResult;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.GitLabReportingService;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

@Service("squash.tm.plugin.xsquash4gitlab.synchronisationService")
public class SynchronisationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronisationService.class);

    @PersistenceContext private EntityManager entityManager;

    /**
     * The importer is obtained with get() at each point of use rather than being held as a single
     * instance.
     */
    private final Provider<RequirementImporter> requirementImporterProvider;
    private final ConfigurationService configurationService;
    private final GitLabClientProvider gitLabClientProvider;
    private final GitLabPerimeterService gitLabPerimeterService;
    private final RequirementMover requirementMover;
    private final PluginRequirementDao pluginRequirementDao;
    private final RequirementSyncExtenderDao requirementSyncExtenderDao;
    private final GitLabReportingService gitLabReportingService;
    /**
     * Used only by doInTransaction to open, commit and roll back transactions programmatically.
     */
    private final PlatformTransactionManager transactionManager;

    @Autowired
    public SynchronisationService(Provider<RequirementImporter> requirementImporterProvider,
                                  ConfigurationService configurationService, GitLabClientProvider gitLabClientProvider,
                                  GitLabPerimeterService gitLabPerimeterService, RequirementMover requirementMover,
                                  PluginRequirementDao pluginRequirementDao, RequirementSyncExtenderDao requirementSyncExtenderDao,
                                  @Lazy GitLabReportingService gitLabReportingService,
                                  PlatformTransactionManager transactionManager) {
        this.requirementImporterProvider = requirementImporterProvider;
        this.configurationService = configurationService;
        this.gitLabClientProvider = gitLabClientProvider;
        this.gitLabPerimeterService = gitLabPerimeterService;
        this.requirementMover = requirementMover;
        this.pluginRequirementDao = pluginRequirementDao;
        this.requirementSyncExtenderDao = requirementSyncExtenderDao;
        this.gitLabReportingService = gitLabReportingService;
        this.transactionManager = transactionManager;
    }

    /**
     * Runs the same perimeter fetch as a real sync against a model that has not been saved, and
     * returns the issues that would be imported without importing them.
     */
    @Transactional(readOnly = true)
    public List<GitLabIssue> simulateNewSynchronisation(long projectId, CreateSynchronisationModel model) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Simulate new sync in project %d", projectId));
        }

        // find returns null when no project has this id, and that null is handed to the
        // configuration service unchanged.
        Project project = entityManager.find(Project.class, projectId);

        try {
            final GitLabRemoteSynchronisation sync = configurationService.buildGitLabRemoteSynchronisationFromModel(project, model);
            // Even though this is a read only operation, if the remote perimeter is unreachable
            // the fetch will throw an exception that propagates to the caller
            return getGitLabIssuesInPerimeter(sync).gitLabIssues;
        } catch (IOException ioException) {
            // Only an IOException thrown while building the sync from the model is wrapped here;
            // runtime failures from the fetch pass through as they are.
            throw new Xsquash4GitLabConfigurationException("Error trying to simulate synchronisation", ioException);
        }
    }

    /**
     * Get all the issues matching the perimeter of this sync.
     */
    private IssueFetchResult getGitLabIssuesInPerimeter(GitLabRemoteSynchronisation synchronisation) {
        BugTracker bugTracker = synchronisation.getRemoteSynchronisation().getServer();
        GitLabClient client = gitLabClientProvider.getGitLabClient(bugTracker.getId());
        // The perimeter type is worked out by querying GitLab through the client that belongs to
        // the sync's bug tracker server.
        PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, synchronisation.getPerimeter());

        // Any perimeter type other than PROJECT is handled as a group.
        if (perimeterType.equals(PerimeterType.PROJECT)) {
            return getGitLabIssuesInProject(synchronisation, client);
        } else {
            return getGitLabIssuesInGroup(synchronisation, client);
        }
    }

    private IssueFetchResult getGitLabIssuesInProject(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
        // The select type is stored as a string and compared with the enum name: "BOARD" gives
        // board issues, and any other value gives every project issue in the perimeter.
        boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
        if (selectByBoard) {
            return client.getProjectClient().getBoardIssues(synchronisation);
        }
        return client.getProjectClient().getProjectIssues(synchronisation);
    }

    private IssueFetchResult getGitLabIssuesInGroup(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
        // The same board rule applies here, but the group client is used instead of the project
        // client.
        boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
        if (selectByBoard) {
            return client.getGroupClient().getBoardIssues(synchronisation);
        }
        return client.getGroupClient().getIssues(synchronisation);
    }

    /**
     * Entry point for one run over all active syncs, executed one after another in the calling
     * thread.
     */
    public void performSynchronisation() {
        DebugTimer.start();
        try {
            TechnicalUserHelper.performSquashAuthentication();

            // When there are no active syncs, neither synchronisation nor reporting takes place.
            final List<Long> activeSyncIds = this.pluginRequirementDao.findActiveGitLabRemoteSyncIds();
            if (!activeSyncIds.isEmpty()) {
                GitLabIssueCollector issueCollector = new GitLabIssueCollector();
                // Each per-sync call catches its own failures, so a sync that fails does not stop
                // the ones after it, and the collector gathers issues across all of them.
                activeSyncIds.forEach(id -> performSynchronisation(id, issueCollector));
                // Reporting receives every active id, including syncs that failed, together with a
                // read-only view of the collected issues.
                gitLabReportingService.performReporting(activeSyncIds, issueCollector.readOnly());
            }
        } finally {
            // Clears the technical authentication even when an exception escapes, so it does not
            // remain on the thread.
            SecurityContextHolder.clearContext();
        }
        // Placed outside the finally block, so the timer is not flushed if an exception
        // propagates.
        DebugTimer.flush();
    }

    private void performSynchronisation(long remoteSynchronisationId, GitLabIssueCollector issueCollector) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing synchronisation with ID %d", remoteSynchronisationId));
        }
        Date syncStartDate = new Date();
        // Starts as FAILURE, and only a normal return from doSynchronisation replaces it; any
        // throwable therefore leaves FAILURE in place.
        SynchronisationStatus finalStatus = SynchronisationStatus.FAILURE;
        try {
            // Runs in its own committed transaction so RUNNING is visible during the long fetch.
            logSyncStarted(remoteSynchronisationId, syncStartDate);
            finalStatus = doSynchronisation(remoteSynchronisationId, issueCollector);

        } catch (Throwable e) {
            final String message = String.format("Error during synchronisation %s. Abort and save final status.", remoteSynchronisationId);
            LOGGER.error(message, e);
        } finally {
            // Runs in a new transaction of its own, so the status is written even after the sync's
            // transaction has been rolled back or logSyncStarted has failed.
            saveFinalSynchronisationStatus(remoteSynchronisationId, finalStatus, syncStartDate);
            DebugTimer.mark(String.format("Synchronisation completed (%s)", remoteSynchronisationId));
        }
    }

    /**
     * Fetching, importing, status updates and moves all share one REQUIRES_NEW transaction. If any
     * step throws, all of it is rolled back and the exception reaches the caller, so SUCCESS is
     * returned only after a commit.
     */
    private SynchronisationStatus doSynchronisation(long remoteSynchronisationId, GitLabIssueCollector issueCollector) {
        doInTransaction(() -> {
            RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class, remoteSynchronisationId);
            GitLabRemoteSynchronisation gitLabRemoteSynchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);
            RequirementImporter requirementImporter = requirementImporterProvider.get();
            // The remote fetch happens inside the transaction, which therefore stays open for the
            // whole network round trip.
            IssueFetchResult fetchResult = getGitLabIssuesInPerimeter(gitLabRemoteSynchronisation);
            List<GitLabIssue> gitLabIssues = fetchResult.gitLabIssues;
            requirementImporter.importGitLabIssues(gitLabIssues, gitLabRemoteSynchronisation);
            // Save the issues to be able to send active items report
            issueCollector.collectIssues(gitLabIssues);
            // Update perimeter status of previously synchronised issues
            Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues = getUnprocessedGitLabIssues(fetchResult, gitLabRemoteSynchronisation);
            updateRemoteRequirementPerimeterStatus(gitLabRemoteSynchronisation.getRemoteSynchronisation().getId(), unprocessedGitLabIssues, gitLabIssues);
            // Try to move perimeter misplaced requirements (out of sync perimeter / not in current perimeter)
            requirementMover.moveMisplacedRequirements(gitLabRemoteSynchronisation, unprocessedGitLabIssues);
        });

        return SynchronisationStatus.SUCCESS;
    }

    /**
     * Has no transaction of its own. It fetches the full perimeter and then keeps only the
     * requested issue ids.
     */
    public List<GitLabIssue> synchroniseIfInPerimeter(GitLabRemoteSynchronisation synchronisation, List<Integer> issueIdsToCreate) {
        IssueFetchResult fetchResult = getGitLabIssuesInPerimeter(synchronisation);
        List<GitLabIssue> matchingIssues = fetchResult.gitLabIssues.stream()
                .filter(issue -> {
                    // Issue ids are parsed as integers, so an id that is not numeric throws
                    // NumberFormatException. For example, with requested ids [12, 40] and fetched
                    // ids "12" and "15", only issue 12 is kept.
                    int issueId = Integer.parseInt(issue.getId());
                    return issueIdsToCreate.contains(issueId);
                })
                .collect(Collectors.toList());

        //Save found issues
        if (!matchingIssues.isEmpty()) {
            // Only the matching keys are marked IN_CURRENT_PERIMETER; previously synchronised keys
            // are left as they are.
            requirementImporterProvider.get().importGitLabIssues(matchingIssues, synchronisation);
            // Only the matching issues are known to be in the perimeter.
            updatePerimeterStatus(
                    synchronisation.getRemoteSynchronisation().getId(),
                    matchingIssues.stream().map(GitLabIssue::getId).collect(Collectors.toList()),
                    RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER);
        }
        return matchingIssues;
    }

    /**
     * To update the remote requirement perimeter status, we distribute the status according to the following rules:
     * <ul>
     * <li>If a sync item is found in perimeter,
     * its status is IN_CURRENT_PERIMETER</li>
     * <li>If a sync item is not found in perimeter and cannot be fetched from GitLab,
     * its status is NOT_FOUND</li>
     * <li>If a sync item is not found in perimeter but can still be fetched,
     * its status is OUT_OF_CURRENT_PERIMETER</li>
     * </ul>
     */
    private void updateRemoteRequirementPerimeterStatus(Long gitLabRemoteSynchronisationId, Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues,
                                                        List<GitLabIssue> gitLabIssuesInPerimeter) {
        // Every fetched issue is in the perimeter by construction.
        List<String> inCurrentPerimeterGitLabIssueIds = gitLabIssuesInPerimeter.stream().map(GitLabIssue::getId).collect(Collectors.toList());

        // An Optional that is present means GitLab still returns the issue although it is outside
        // the perimeter; an empty Optional means it could not be fetched.
        List<String> outOfPerimeterGitLabIssueIds = unprocessedGitLabIssues.entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        List<String> notFoundGitLabIssueIds = unprocessedGitLabIssues.entrySet().stream()
                .filter(entry -> entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        updatePerimeterStatus(gitLabRemoteSynchronisationId, inCurrentPerimeterGitLabIssueIds, RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER);
        updatePerimeterStatus(gitLabRemoteSynchronisationId, outOfPerimeterGitLabIssueIds, RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER);
        updatePerimeterStatus(gitLabRemoteSynchronisationId, notFoundGitLabIssueIds, RemoteRequirementPerimeterStatus.NOT_FOUND);
    }

    private void updatePerimeterStatus(Long gitLabRemoteSynchronisationId, List<String> remoteReqKeys, RemoteRequirementPerimeterStatus perimeterStatus) {
        // Skips the DAO call for an empty key list, which happens often because most categories
        // are empty in a typical run.
        if (!remoteReqKeys.isEmpty()) {
            requirementSyncExtenderDao.updatePerimeter(gitLabRemoteSynchronisationId, remoteReqKeys, perimeterStatus);
        }
    }

    private void logSyncStarted(Long remoteSynchronisationId, Date syncDate) {
        doInTransaction(() -> {
            RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class, remoteSynchronisationId);
            // The date stamped here at the start is the same one later saved as
            // lastSuccessfulSyncDate if the sync succeeds.
            remoteSynchronisation.setLastSyncDate(syncDate);
            remoteSynchronisation.setSynchronisationStatus(SynchronisationStatus.RUNNING);
        });
    }

    private void saveFinalSynchronisationStatus(Long remoteSynchronisationId, SynchronisationStatus synchronisationStatus, Date syncDate) {
        doInTransaction(() -> {
            RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class, remoteSynchronisationId);
            remoteSynchronisation.setSynchronisationStatus(synchronisationStatus);
            // Both the current and the last status get the final value, which replaces the RUNNING
            // set at the start.
            remoteSynchronisation.setLastSynchronisationStatus(synchronisationStatus);
            if (synchronisationStatus.equals(SynchronisationStatus.SUCCESS)) {
                remoteSynchronisation.setLastSuccessfulSyncDate(syncDate);
            } else {
                // After a failure, perimeter membership is unknown, so every key synchronised so
                // far for this sync is reset to UNKNOWN.
                List<String> squashPersistedRemoteReq = pluginRequirementDao.findAllSynchronisedKeys(remoteSynchronisationId);
                updatePerimeterStatus(remoteSynchronisationId, squashPersistedRemoteReq, RemoteRequirementPerimeterStatus.UNKNOWN);
            }
        });
    }

    /**
     * Get all the issues that were previously imported in squash but are not part
     * of the given issues.
     */
    private Map<String, Optional<GitLabIssue>> getUnprocessedGitLabIssues(IssueFetchResult fetchResult, GitLabRemoteSynchronisation synchronisation) {
        // These are the keys of every requirement already imported by this sync, whether or not
        // they were in this run's fetch.
        List<String> synchronisedKeys = pluginRequirementDao.findAllSynchronisedKeys(synchronisation.getRemoteSynchronisation().getId());

        List<String> processedKeys = fetchResult.gitLabIssues.stream()
                .map(GitLabIssueHelper::getKey)
                .collect(Collectors.toList());

        BugTracker bugTracker = synchronisation.getRemoteSynchronisation().getServer();
        GitLabClient client = this.gitLabClientProvider.getGitLabClient(bugTracker.getId());

        // For example, with synchronised keys [a, b, c] and fetched keys [a], b and c are each
        // looked up on GitLab individually, one request per key. toMap would throw
        // IllegalStateException if the DAO returned a duplicate key.
        return synchronisedKeys.stream()
                .filter(key -> !processedKeys.contains(key))
                .collect(Collectors.toMap(unprocessedKey -> unprocessedKey, unprocessedKey ->
                        fetchGitLabIssue(fetchResult.instanceType, unprocessedKey, client)
                ));
    }

    private Optional<GitLabIssue> fetchGitLabIssue(GitLabInstanceType gitLabInstanceType, String remoteKey, GitLabClient client) {
        String globalId = "gid://gitlab/Issue/" + remoteKey;
        // Only COMMUNITY uses the community query; any other instance type, null included, falls
        // through to the premium query.
        if (GitLabInstanceType.COMMUNITY.equals(gitLabInstanceType)) {
            return client.getIssueClient().findIssueByGlobalIdCommunity(globalId);
        }
        return client.getIssueClient().findIssueByGlobalIdPremium(globalId);
    }

    /**
     * REQUIRES_NEW suspends any transaction already running, so the work done here commits or
     * rolls back on its own.
     */
    private void doInTransaction(Runnable runnable) {
        TransactionStatus transaction = null;

        try {
            DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
            transactionDefinition.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transaction = transactionManager.getTransaction(transactionDefinition);
            runnable.run();
            // Flushing before commit makes database errors surface inside the try block, where
            // they lead to a rollback.
            entityManager.flush();
            // Clearing detaches every entity, so the next find in a later transaction reads fresh
            // rows instead of cached instances.
            entityManager.clear();
            transactionManager.commit(transaction);
        } catch (Exception ex) {
            // if an exception is thrown, roll back the whole transaction
            if (transaction != null) {
                // A rollback is attempted only if getTransaction succeeded; if opening the
                // transaction itself failed, there is nothing to roll back.
                transactionManager.rollback(transaction);
            }
            // then throw the exception
            throw ex;
        }
    }
}
