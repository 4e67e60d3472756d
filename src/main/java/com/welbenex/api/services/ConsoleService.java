package com.welbenex.api.services;

import com.welbenex.api.dto.files.ConsoleLogDTO;
import com.welbenex.api.dto.files.SearchLogsRequestDTO;

import java.io.IOException;
import java.util.List;

/**
 * Console log access: the latest messages, a search, and the number of messages a search finds.
 */
public interface ConsoleService {

    List<ConsoleLogDTO> getLogs() throws IOException;

    List<ConsoleLogDTO> searchLogs(SearchLogsRequestDTO searchLogs) throws IOException;

    /**
     * Counts the messages that the same request would find in searchLogs.
     */
    Long getNumberOfRecords(SearchLogsRequestDTO searchLogs) throws IOException;
}
