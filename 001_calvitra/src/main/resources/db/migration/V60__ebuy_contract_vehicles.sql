-- Contract vehicles of eBuy requests, known by the start of their contract numbers (upper case).
CREATE TABLE ebuy_contract_vehicles (
    contract_number_prefix text NOT NULL PRIMARY KEY,
    contract_vehicle       text NOT NULL
);
