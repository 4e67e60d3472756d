package com.welbenex.api.services;

import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;

import java.io.IOException;

/**
 * Files of the data library; every path is relative to it and may not leave it.
 */
public interface FileService {

    /**
     * The path is relative to the data library.
     */
    GetFilesResponseDTO getFiles(String relativePath) throws IOException;

    /**
     * Both paths are relative to the data library.
     */
    void copyFile(String oldPath, String newPath) throws IOException;

    /** The whole file: its text and, for a cataloged file, all its records. */
    DownloadFileResponseDTO downloadFile(String filePath) throws IOException;

    /** One block of records (start, size) of a cataloged file, optionally searched. */
    DownloadFileResponseDTO downloadFile(DownloadFileRequestDTO request) throws IOException;

    /** The number of records of a cataloged file (matching the search, if any); 0 for other files. */
    Integer getNumberOfRecords(DownloadFileRequestDTO request) throws IOException;

    /**
     * Saves the file content given in the DTO.
     */
    void saveFile(SaveFileDTO saveFile) throws IOException;

    /** Rewrites a cataloged file with all its records as given. */
    void saveFileRecords(SaveFileRecordsDTO saveFileRecords) throws IOException;

    /** Rewrites the given records (by row number) of a cataloged file, keeping all other records. */
    void saveFileRecordsWithPagination(SaveFileRecordsDTO saveFileRecords) throws IOException;

    /**
     * Removes clipboards older than maxAgeMillis, given in milliseconds.
     */
    void cleanupOldClipboards(long maxAgeMillis) throws IOException;

    /**
     * Removes backup files older than maxAgeMillis, given in milliseconds.
     */
    void cleanupOldBackupFiles(long maxAgeMillis) throws IOException;
}
