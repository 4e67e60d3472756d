/*
 * Reads console log messages and maps them into ConsoleLogDTO. When
 * EBPConfig.useEBPDBConsoleMessages() is true the messages come from the database through
 * JobPersistenceDB; otherwise they come from the in-memory EBP.LoggingMessages array. Database
 * queries use a date window that starts three months back, or at a caller's yyyy-MM-dd start date,
 * and ends one day after today. searchLogs and getNumberOfRecords pass the same window, message
 * and node filter, so a count can be paired with a page.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.files.ConsoleLogDTO;
import com.welbenex.api.dto.files.SearchLogsRequestDTO;
import com.welbenex.api.services.ConsoleService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.ConsoleMessageDTO;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConsoleServiceImpl implements ConsoleService {

    @Override
    public List<ConsoleLogDTO> getLogs() throws IOException {
        // Without database messages the in-memory list is returned, and the date window does not
        // apply.
        if (!EBPConfig.useEBPDBConsoleMessages()) {
            return getLatestLogMessages();
        }
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        // A null persistence instance yields an empty list rather than the in-memory messages.
        if (instance == null) {
            return Collections.emptyList();
        }
        LocalDate startDate = LocalDate.now().minusMonths(3);
        LocalDate endDate = LocalDate.now().plusDays(1);
        List<ConsoleMessageDTO> consoleMessageDTOs = instance.getConsoleMessagesBetweenDates(startDate, endDate);
        return transform(consoleMessageDTOs);
    }

    @Override
    public List<ConsoleLogDTO> searchLogs(SearchLogsRequestDTO searchLogs) throws IOException {
        // The in-memory path ignores every search field, including the start and size paging
        // values.
        if (!EBPConfig.useEBPDBConsoleMessages()) {
            return getLatestLogMessages();
        }
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        if (instance == null) {
            return Collections.emptyList();
        }
        LocalDate startDate = LocalDate.now().minusMonths(3);
        // A start date not in yyyy-MM-dd form makes LocalDate.parse throw DateTimeParseException;
        // callers cannot move the end date.
        if (searchLogs.getStartDate() != null) {
            startDate = LocalDate.parse(searchLogs.getStartDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        LocalDate endDate = LocalDate.now().plusDays(1);
        List<ConsoleMessageDTO> consoleMessageDTOs = instance.searchConsoleMessages(startDate, endDate, searchLogs.getMessage(), searchLogs.getNodeId(), searchLogs.getStart(), searchLogs.getSize());
        return transform(consoleMessageDTOs);
    }

    @Override
    public Long getNumberOfRecords(SearchLogsRequestDTO searchLogs) throws IOException {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        // The count is 0 when database messages are off, while searchLogs returns the in-memory
        // list in that case.
        if (instance == null || !EBPConfig.useEBPDBConsoleMessages()) {
            return 0L;
        }
        LocalDate startDate = LocalDate.now().minusMonths(3);
        if (searchLogs.getStartDate() != null) {
            startDate = LocalDate.parse(searchLogs.getStartDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        LocalDate endDate = LocalDate.now().plusDays(1);
        return instance.countConsoleMessages(startDate, endDate, searchLogs.getMessage(), searchLogs.getNodeId());
    }

    /**
     * Maps rows in order; a null row becomes a null element because the single-row transform
     * returns null for it.
     */
    private List<ConsoleLogDTO> transform(List<ConsoleMessageDTO> consoleMessageDTOs) {
        List<ConsoleLogDTO> consoleLogDTOs = new ArrayList<>();
        if (!consoleMessageDTOs.isEmpty()) {
            for (ConsoleMessageDTO consoleMessage : consoleMessageDTOs) {
                consoleLogDTOs.add(transform(consoleMessage));
            }
        }
        return consoleLogDTOs;
    }

    /**
     * Keeps the newest FETCH_LIMIT records. Non-null records are sorted by msgDate ascending and
     * the last 200 are kept, so 350 records give those at indexes 150 to 349, and 50 records give
     * all 50. Any exception, such as a null msgDate reaching the comparator, yields an empty list.
     */
    public List<ConsoleLogDTO> getLatestLogMessages() {
        final int FETCH_LIMIT = 200;
        try {
            List<ConsoleLogDTO> all = Arrays.stream(EBP.LoggingMessages)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(r -> r.msgDate))
                    .map(this::toConsoleLogDTO)
                    .collect(Collectors.toList());
            return all.subList(Math.max(0, all.size() - FETCH_LIMIT), all.size());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }


    private ConsoleLogDTO transform(ConsoleMessageDTO consoleMessageDTO) {
        if (consoleMessageDTO == null) {
            return null;
        }
        ConsoleLogDTO dto =  new ConsoleLogDTO();
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. It
        // formats in the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dto.setDate(consoleMessageDTO.getDate() == null ? null : dateFormat.format(consoleMessageDTO.getDate()));
        dto.setMessage(consoleMessageDTO.getMessage());
        dto.setNodeId(consoleMessageDTO.getNodeId());
        return dto;
    }


    private ConsoleLogDTO toConsoleLogDTO(EBP.LogRecord rec) {
        if (rec == null) {
            return null;
        }
        ConsoleLogDTO dto = new ConsoleLogDTO();
        // For in-memory records nodeId is left unset, and the message is msgId and msgText joined
        // by one space.
        dto.setMessage(rec.msgId+" "+rec.msgText);
        dto.setDate(rec.msgDate);
        return dto;
    }
}
