package com.welbenex.api.impl;

import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.FileDTO;
import com.welbenex.api.dto.files.FileRecordDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.services.FileService;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public class FileServiceImpl implements FileService {

    @Override
    public GetFilesResponseDTO getFiles(String relativePath) throws IOException {
        GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
        List<FileDTO> files = new ArrayList<>();

        String dataLib = getDataLib();
        if (dataLib != null) {

            Path dataLibPath = Paths.get(dataLib);
            Path path = (relativePath != null ? resolveInDataLib(dataLib, relativePath) : dataLibPath);

            try (Stream<Path> stream = Files.list(path)) {

                stream.forEach(file -> {
                    FileDTO fileDTO = new FileDTO();
                    fileDTO.setName(file.getFileName().toString());
                    fileDTO.setIsDirectory(Files.isDirectory(file));
                    fileDTO.setId(file.hashCode());

                    try {
                        BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);

                        fileDTO.setFileSize(humanReadableByteCountSI(attr.size()));
                        fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
                        fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
                    } catch (IOException ignored) {
                    }

                    Path filePath = Path.of(file.toUri());
                    fileDTO.setPath(dataLibPath.relativize(filePath).toString());

                    files.add(fileDTO);

                });

                Collections.sort(files,
                        Comparator.comparing(FileDTO::getIsDirectory).reversed()
                                .thenComparing(Comparator.comparing(FileDTO::getName)));

                getFilesDTO.setFiles(files);
                if (relativePath != null) {
                    getFilesDTO.setRelativePath(relativePath.toString());
                }
            }

        }
        return getFilesDTO;
    }

    @Override
    public void copyFile(String oldPath, String newPath) throws IOException {
        String dataLib = getDataLib();
        Path from = resolveInDataLib(dataLib, oldPath);
        if (from.toFile().exists()) {
            Path to = resolveInDataLib(dataLib, newPath);
            Files.copy(from, to);

            // also need to manually duplicate the dcb
            COBOLFile oldFile = getCOBOLFile(oldPath);
            DCB oldDCB = oldFile.getDCB();
            DCB newDCB = DCBFactory.getInstance(newPath, newPath, true);
            try {
                newDCB.addProtocol(oldDCB.getProtocol());
            } catch (DCB.InvalidDCBException ignored) {
            }
            newDCB.setLrecl(oldDCB.getLrecl());
            newDCB.setOrientation(oldDCB.getOrientation());
            newDCB.setRecordFormat(oldDCB.getRecordFormat());
            newDCB.setCharset(oldDCB.getCharset());
            newDCB.setKeyOffset(oldDCB.getKeyOffset());
            newDCB.setKeyLength(oldDCB.getKeyLength());
            newDCB.setAltKeyOffsets(oldDCB.getAltKeyOffsets());
            newDCB.setAltKeyLengths(oldDCB.getAltKeyLengths());
            newDCB.setAltKeyDuplicates(oldDCB.getAltKeyDuplicates());
            newDCB.setAltKeyGroups(oldDCB.getAltKeyGroups());

            newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
            newDCB.setRecordMaximum(oldDCB.getRecordMaximum());

            newDCB.saveDCB();
            newDCB.unlockDCB();
        } else {
            throw new IllegalArgumentException("The file to copy was not found.");
        }
    }

    @Override
    public DownloadFileResponseDTO downloadFile(String filePath) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, filePath);
        if (path != null && path.toFile().exists()) {
            DownloadFileResponseDTO response = new DownloadFileResponseDTO();
            response.setName(path.toFile().getName());
            if(DCB.exists(filePath, dataLib)) {
                // read file
                DCB dcb = DCBFactory.getInstance();
                dcb.setDatasetNamePath(path.toString());
                dcb.loadDCB(false);
                List<FileRecordDTO> records = new ArrayList<>();
                COBOLFile cobolFile = getCOBOLFile(path.toString());
                cobolFile.open(COBOLFile.Mode.READ);
                Integer rowNumber = 0;
                byte[] record = cobolFile.read();
                while (record != null) {
                    rowNumber++;
                    FileRecordDTO fileRecord = new FileRecordDTO();
                    fileRecord.setRowNumber(rowNumber);
                    String recordString = "";
                    String recordHighBytes = "";
                    String recordLowBytes = "";
                    String[] hexArray = new String[record.length];
                    // Get human-readable characters (if available)
                    for (int i = 0; i < record.length; i++) {

                        if (record[i] >= 0) {
                            hexArray[i] = Integer.toHexString(record[i]);

                            if (hexArray[i].length() == 1) {
                                hexArray[i] = "0" + hexArray[i];
                            }
                        } else {
                            hexArray[i] = Integer.toHexString((record[i] >> 4) & 0XF) +
                                    Integer.toHexString(record[i] & 0XF);
                        }
                        if (hexArray[i].compareTo("20") >= 0 && hexArray[i].compareTo("7f") <= 0) {
                            recordString = recordString + (char)Integer.parseInt(hexArray[i], 16);
                        } else {
                            recordString += ".";
                        }
                        // Get low and high bytes
                        recordHighBytes += hexArray[i].charAt(0);
                        recordLowBytes += hexArray[i].charAt(1);
                    }
                    fileRecord.setRecord(recordString);

                    // Set the subrows
                    List<FileRecordDTO> subRows = new ArrayList<>();
                    FileRecordDTO subRowHigh = new FileRecordDTO();
                    FileRecordDTO subRowLow = new FileRecordDTO();
                    subRowHigh.setRecord(recordHighBytes.toUpperCase());
                    subRowLow.setRecord(recordLowBytes.toUpperCase());
                    subRows.add(subRowHigh);
                    subRows.add(subRowLow);
                    fileRecord.setSubRows(subRows);

                    records.add(fileRecord);
                    record = cobolFile.read();
                }
                response.setRecords(records);
                response.setMaxRecordLength(dcb.getRecordMaximum());

                cobolFile.close();
            }
            String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
            response.setContent(content);
            return response;
        } else {
            throw new IllegalArgumentException("File not found.");
        }
    }

    @Override
    public void saveFile(SaveFileDTO saveFile) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFile.getFilePath());
        File file = path.toFile();
        if (file.exists()) {
            Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    @Override
    public void saveFileRecords(SaveFileRecordsDTO saveFileRecords) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFileRecords.getFilePath());
        Path tmpPath = Paths.get(path + "_tmp");
        if (path != null && path.toFile().exists()) {
            if(DCB.exists(saveFileRecords.getFilePath(), dataLib)) {
                // get the file object
                COBOLFile cobolFile = getCOBOLFile(path.toString());
                // create a new file
                COBOLFile cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, path));
                // open it for output
                cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
                // iterate through the records
                for (FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
                    // write all records (except deleted) to tmp file
                    if (!recordDTO.getDeleted()) {
                        cobolFileTmp.write(recordDTO.getRecord().getBytes());
                    }
                }
                // close the tmp file
                cobolFileTmp.close();
                // delete the original file
                path.toFile().delete();
                // delete the tmp DCB
                cobolFileTmp.getDCB().deleteDCB();
                // rename the tmp file
                tmpPath.toFile().renameTo(path.toFile());
            }
        }
    }

    private DCB getTmpDCB(COBOLFile cobolFile, Path path) {
        DCB oldDCB = cobolFile.getDCB();
        DCB newDCB = DCBFactory.getInstance(path + "_tmp", path + "_tmp", true);
        newDCB.setLrecl(oldDCB.getLrecl());
        newDCB.setOrientation(oldDCB.getOrientation());
        newDCB.setRecordFormat(oldDCB.getRecordFormat());
        newDCB.setCharset(oldDCB.getCharset());

        newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
        newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
        return newDCB;

    }

    private String getDataLib() {
        String dataLib = null;
        String[] dataLibs = Utils.DataLib(true);
        if (dataLibs.length > 0) {
            dataLib = dataLibs[0];
        }
        if (dataLib == null) {
            throw new IllegalArgumentException("Data library is not set in properties.");
        }
        return dataLib;
    }

    private Path resolveInDataLib(String dataLib, String relativePath) {
        Path resolved = Paths.get(dataLib, relativePath);
        Path base = Paths.get(dataLib).toAbsolutePath().normalize();
        if (!resolved.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("The path is outside the data library.");
        }
        return resolved;
    }

    private COBOLFile getCOBOLFile(String path) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        dcb.loadDCB(false);
        return new COBOLFile(dcb);
    }
    private String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

}
